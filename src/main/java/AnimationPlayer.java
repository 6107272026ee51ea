/**
 * Steps through one sequence of a sprite sheet, frame by frame, and draws the current frame at a
 * set offset. A caller attaches a sheet with setSheet, starts a sequence with play, calls update
 * once per tick and calls draw to render. isFinished reports when the requested loops are done.
 * Time is counted in update calls, and each frame lasts its stored duration times frameIntervalMs.
 */
final class AnimationPlayer implements Runnable {
   private int offsetX;
   private int offsetY;
   private int frameTimer;
   private SpriteSheet sheet;
   int sequenceIndex;
   int frameIndex;
   private int elapsedTicks;
   private int loopsLeft;
   private boolean finished;
   /**
    * This is integer division, so with timeoutMs at 1000 the value is 1 and a frame lasts as many
    * updates as its stored duration.
    */
   private static int frameIntervalMs = 1000 / GameConfig.timeoutMs;


   AnimationPlayer() {
      this.reset();
   }

   final void reset() {
      this.offsetX = this.offsetY = 0;
      this.sequenceIndex = -1;
      this.frameIndex = 0;
      this.sheet = null;
      this.frameTimer = 0;
      this.elapsedTicks = 0;
      this.loopsLeft = 1;
      this.finished = true;
   }

   final void setOffset(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   final void setSheet(SpriteSheet sheet) {
      this.sheet = sheet;
      this.play(-1, -1);
   }

   final void play(int seqIdx, int loops) {
      // If the same sequence is still running, the call is ignored, so it does not jump back to
      // frame 0.
      if(this.finished || seqIdx != this.sequenceIndex) {
         this.sequenceIndex = seqIdx;
         this.seekFrame(0);
         // The count is stored minus one. play(s, 3) gives 2, which drops at each wrap and ends
         // the sequence after three passes. play(s, -1) gives -2, which never reaches 0, so the
         // sequence repeats forever.
         this.loopsLeft = loops - 1;
         this.finished = false;
      }
   }

   public final void run() {
   }

   final int seekFrame(int targetFrame) {
      if(this.sequenceIndex < 0) {
         return -1;
      } else {
         int frameCount = -1;
         if(this.sequenceIndex >= 0) {
            frameCount = this.sheet.getFrameCount(this.sequenceIndex);
         }

         // wrap the requested frame into the sequence's indices 0 to frameCount - 1
         while(frameCount > 0 && targetFrame >= frameCount) {
            targetFrame -= frameCount;
         }

         this.frameIndex = targetFrame;
         this.elapsedTicks = 0;
         return targetFrame;
      }
   }

   private int currentDuration() {
      if(this.sequenceIndex >= 0) {
         return (this.sheet.frameDurations[this.sheet.sequenceOffsets[this.sequenceIndex] + this.frameIndex] & 255) * frameIntervalMs;
      } else {
         return 0;
      }
   }

   final boolean isFinished() {
      return this.sequenceIndex < 0?true:(this.loopsLeft < 0?false:this.finished);
   }

   final void draw() {
      if(this.sequenceIndex >= 0) {
         SpriteSheet.graphics = GameCanvas.graphics;
         this.sheet.drawFrame(this.sequenceIndex, this.frameIndex, this.offsetX, this.offsetY, 0);
      }
   }

   final void update(int deltaM) {
      if(!this.finished) {
         if(this.sequenceIndex >= 0) {
            ++this.elapsedTicks;

            int duration;
            // Leftover ticks carry into the next frame. On the last frame the sequence either
            // finishes or wraps to 0 and uses up one loop.
            for(duration = this.currentDuration(); this.elapsedTicks >= duration; duration = this.currentDuration()) {
               this.elapsedTicks -= duration;
               if(this.frameIndex < this.sheet.getFrameCount(this.sequenceIndex) - 1) {
                  ++this.frameIndex;
               } else {
                  if(this.loopsLeft == 0) {
                     this.finished = true;
                     return;
                  }

                  if(this.loopsLeft > 0) {
                     --this.loopsLeft;
                  }

                  this.frameIndex = 0;
               }
            }

         }
      }
   }
}
