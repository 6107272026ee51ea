import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One pack entry of images, frames and animation sequences; the font sheets of pack "/2" also
 * draw text. Entry layout, little-endian:
 * <pre>
 * u8  P                                    palette images, same size; setCurrentFont picks one
 * P x { u16 length, PNG bytes }
 * u16 F                                    frames, one rectangle each
 * F x { u16 x, y, w, h, s16 ox, oy }       rectangle in the image and draw offset
 * u16 S                                    sequences
 * S x { u8 n, n x { u8 frame, u8 ticks } } ticks at least 1
 * u8  gap                                  extra pixels after each glyph (fonts)
 * </pre>
 * A font glyph is a frame: frame 0 is the space, and its height is the line height.
 */
final class SpriteSheet {
   /**
    * Target of drawFrame, set by AnimationPlayer just before it calls drawFrame.
    */
   static Graphics graphics;
   /**
    * Typewriter state set around text draws. It is not read here: callers pass text that is
    * already cut to the characters shown.
    */
   static boolean scrolling;
   static int scrollTop;
   static int scrollBottom;
   static int scrollOffsetX;
   /**
    * Pixel width found by the last measureText.
    */
   static int lastTextWidth;
   /**
    * Set before loadSheet on the main font. Transparency already comes with the PNGs, so there
    * is nothing left to replace.
    */
   boolean replaceZeroPixels;
   /**
    * Font data: char code (0 to 255) to glyph, shared by all fonts and set after loadSheet.
    * spriteIndex maps glyph to rectangle; here it is always glyph i to rectangle i.
    */
   byte[] charMap;
   byte[] spriteIndex;
   int tileCount;
   /**
    * Font metrics set by the loader: the advance of ' ', the glyph height and the extra pixels
    * between wrapped lines.
    */
   int spaceWidth;
   int glyphHeight;
   int lineSpacing;
   /**
    * Sequence s uses entries sequenceOffsets[s] to sequenceOffsets[s + 1] - 1 of the frame and
    * duration tables.
    */
   int[] sequenceOffsets;
   byte[] frameDurations;
   private byte[] sequenceFrames;
   private Image[] images;
   private int palette;
   /**
    * Six values per frame: x, y, w, h, ox, oy.
    */
   private short[] frames;
   private int charGap;
   // glyph and advance of the character read by the last scan
   private int glyph;
   private int advance;

   final void loadSheet(byte[] d, int p) {
      this.images = new Image[d[p++] & 255];
      for(int i = 0; i < this.images.length; i++) {
         int length = u16(d, p);
         this.images[i] = Image.createImage(d, p + 2, length);
         p += 2 + length;
      }

      this.tileCount = u16(d, p);
      p += 2;
      this.frames = new short[this.tileCount * 6];
      this.spriteIndex = new byte[this.tileCount];
      for(int i = 0; i < this.frames.length; i++, p += 2) {
         this.frames[i] = (short)u16(d, p);
      }
      for(int i = 0; i < this.tileCount; i++) {
         this.spriteIndex[i] = (byte)i;
      }

      int count = u16(d, p);
      p += 2;
      this.sequenceOffsets = new int[count + 1];
      // Two bytes per entry, so the rest of the entry bounds the table size.
      this.sequenceFrames = new byte[d.length - p >> 1];
      this.frameDurations = new byte[this.sequenceFrames.length];
      int k = 0;
      for(int s = 0; s < count; s++) {
         this.sequenceOffsets[s] = k;
         for(int n = d[p++] & 255; n > 0; n--) {
            this.sequenceFrames[k] = d[p++];
            this.frameDurations[k++] = d[p++];
         }
      }
      this.sequenceOffsets[count] = k;
      this.charGap = d[p];
   }

   private static int u16(byte[] d, int p) {
      return d[p] & 255 | (d[p + 1] & 255) << 8;
   }

   /**
    * Flags 0 draws the frame at its own offset from (x, y). Other flags are Graphics anchor bits
    * applied to the frame's box, offsets ignored: 3 centres it, 17 puts its top centre at (x, y).
    */
   final void paint(Graphics g, int frame, int x, int y, int flags) {
      int f = frame * 6;
      int w = this.frames[f + 2];
      int h = this.frames[f + 3];
      if(flags == 0) {
         x += this.frames[f + 4];
         y += this.frames[f + 5];
      } else {
         x -= (flags & Graphics.HCENTER) != 0?w >> 1:((flags & Graphics.RIGHT) != 0?w:0);
         y -= (flags & Graphics.VCENTER) != 0?h >> 1:((flags & Graphics.BOTTOM) != 0?h:0);
      }
      if(this.images.length > 0) {
         g.drawRegion(this.images[this.palette], this.frames[f], this.frames[f + 1], w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Draws entry frame of sequence seq on the static graphics.
    */
   final void drawFrame(int seq, int frame, int x, int y, int flags) {
      this.paint(graphics, this.sequenceFrames[this.sequenceOffsets[seq] + frame] & 255, x, y, flags);
   }

   final int getFrameCount(int seq) {
      return this.sequenceOffsets[seq + 1] - this.sequenceOffsets[seq];
   }

   /**
    * Frame width and height.
    */
   final int getFrameWidth(int frame) {
      return this.frames[frame * 6 + 2];
   }

   final int getFrameHeight(int frame) {
      return this.frames[frame * 6 + 3];
   }

   /**
    * Rectangle width and height. With one rectangle per frame these equal the frame's.
    */
   final int getWidthOf(int tile) {
      return this.frames[tile * 6 + 2];
   }

   final int getHeightOf(int tile) {
      return this.frames[tile * 6 + 3];
   }

   /**
    * Glyph count: every frame of the font is a glyph. The argument is unused (callers pass 0).
    */
   final int getCharCount(int unused) {
      return this.tileCount;
   }

   final int getCharGap() {
      return this.charGap;
   }

   final int getHeight() {
      return this.glyphHeight;
   }

   /**
    * Picks the image used by later drawing: 0 normal, 1 dim, 2 highlight.
    */
   final void setCurrentFont(int n) {
      this.palette = n < this.images.length?n:this.images.length - 1;
   }

   /**
    * Reads the character at i into glyph (-1 draws nothing) and advance, and returns the index of
    * the last character used: code 1 hides the next character, code 2 draws it as a raw glyph
    * index, other codes below 32 (such as '\n') draw nothing.
    */
   private int scan(String s, int i) {
      char c = s.charAt(i);
      this.glyph = -1;
      if(c == 1 || c == 2) {
         if(++i < s.length() && c == 2) {
            this.glyph = s.charAt(i);
         }
      } else if(c >= ' ') {
         this.glyph = c > 255?0:this.charMap[c] & 255;
      }
      if(this.glyph >= this.tileCount) {
         this.glyph = 0;
      }
      this.advance = this.glyph < 0?0:(c == ' '?this.spaceWidth:this.getWidthOf(this.glyph) + this.charGap);
      return i;
   }

   /**
    * Sets lastTextWidth to the width of the widest line of s.
    */
   final void measureText(String s) {
      int w = 0;
      lastTextWidth = 0;
      for(int i = 0; i < s.length(); i++) {
         if(s.charAt(i) == '\n') {
            w = 0;
         }
         i = this.scan(s, i);
         if((w += this.advance) > lastTextWidth) {
            lastTextWidth = w;
         }
      }
   }

   /**
    * One line of text, anchored on its width and the glyph height.
    */
   final void drawText(Graphics g, String s, int x, int y, int anchor) {
      this.measureText(s);
      this.drawTextLine(g, s, 0, s.length(), x, y, lastTextWidth, anchor);
   }

   /**
    * drawText on the canvas graphics; the last argument is unused.
    */
   final void drawTextAt(String s, int x, int y, int anchor, boolean unused) {
      this.drawText(GameCanvas.graphics, s, x, y, anchor);
   }

   private void drawTextLine(Graphics g, String s, int start, int end, int x, int y, int w, int anchor) {
      x -= (anchor & Graphics.HCENTER) != 0?w >> 1:((anchor & Graphics.RIGHT) != 0?w:0);
      y -= (anchor & Graphics.VCENTER) != 0?this.glyphHeight >> 1:((anchor & Graphics.BOTTOM) != 0?this.glyphHeight:0);
      for(int i = start; i < end && i < s.length(); i++) {
         i = this.scan(s, i);
         if(this.glyph > 0) {
            this.paint(g, this.glyph, x, y, 0);
         }
         x += this.advance;
      }
   }

   /**
    * Breaks s into lines no wider than width, at the last space that fits and at '\n'. Returns
    * {lineCount, end0, width0, end1, width1, ...}: a line ends after its trailing spaces, its
    * width leaves them out, and a line after '\n' starts at the '\n'. A word wider than width
    * stays whole.
    */
   final short[] wrapText(String s, int width) {
      int length = s.length();
      short[] lines = new short[length * 2 + 3];
      int n = 0;
      int start = 0;
      int w = 0;
      // the break after the last run of spaces, the line width before it and the width up to it
      int breakAt = -1;
      int breakWidth = 0;
      int breakEnd = 0;
      for(int i = 0; i < length; i++) {
         char c = s.charAt(i);
         if(c == '\n') {
            lines[++n * 2 - 1] = (short)i;
            lines[n * 2] = (short)(breakAt == i?breakWidth:w);
            start = i;
            w = 0;
            breakAt = -1;
            continue;
         }
         if(c == ' ' && (i == start || s.charAt(i - 1) != ' ')) {
            breakWidth = w;
         }
         i = this.scan(s, i);
         w += this.advance;
         if(c == ' ') {
            breakAt = i + 1;
            breakEnd = w;
         } else if(w > width && breakAt > start) {
            lines[++n * 2 - 1] = (short)breakAt;
            lines[n * 2] = (short)breakWidth;
            start = breakAt;
            w -= breakEnd;
            breakAt = -1;
         }
      }
      if(w > 0) {
         lines[++n * 2 - 1] = (short)length;
         lines[n * 2] = (short)(breakAt == length?breakWidth:w);
      }
      lines[0] = (short)n;
      return lines;
   }

   /**
    * Draws lines firstLine to firstLine + maxLines - 1 (those that exist) of a wrapText table, one
    * under the other with lineSpacing between them. Each line is placed by anchor on its own
    * width; VCENTER and BOTTOM place the whole block.
    */
   final void drawWrappedLines(Graphics g, String s, short[] lines, int x, int y, int firstLine, int maxLines, int anchor) {
      int last = lines[0] < firstLine + maxLines?lines[0]:firstLine + maxLines;
      int step = this.glyphHeight + this.lineSpacing;
      int block = (last - firstLine) * step - this.lineSpacing;
      y -= (anchor & Graphics.VCENTER) != 0?block >> 1:((anchor & Graphics.BOTTOM) != 0?block:0);
      anchor &= ~(Graphics.VCENTER | Graphics.BOTTOM);
      for(int i = firstLine; i < last; i++, y += step) {
         this.drawTextLine(g, s, i == 0?0:lines[i * 2 - 1], lines[i * 2 + 1], x, y, lines[i * 2 + 2], anchor);
      }
   }
}
