/*
 * Runs the game's per-frame logic in updateState, which branches first on mode (1, 2 or 4) and
 * then on a numeric state value. Each mode reads timers advanced by updateTimer or updateTimers,
 * drives the other players' turns through chooseMove or rollOutcome on timer ticks, and then
 * handles at most one key from GameCanvas.firstPressedKey. Nearly all data lives in shared static
 * fields: order maps turn positions to player ids, scores holds per-position results, and
 * questionIndex2, cursorIndex and correctIndex describe the current question. Transitions mostly
 * go through setState, buildMessage and openMenuAt. Every mode hands off to setState(28, -1, -1)
 * and beginSession on key 19 or after GameCanvas.justResumed.
 */
import javax.microedition.lcdui.Image;

public final class GameController extends GameCanvas {
	private static Image screenImage;
	/**
	 * Sizes are scaled from a 160 by 120 reference and halved with rounding; at width 240,
	 * 20*240/160 = 30, (30+1)/2 = 15, minus 2 gives 13.
	 */
	final static int smallGap = (20 * Screen.width / 160 + 1) / 2 - 2;
	private static int spacingUp = (30 * Screen.width / 160 + 1) / 2;
	private static int spacingDown = (-4 * Screen.width / 160 + 1) / 2 - 2;
	/**
	 * Negative for any positive height: at height 120, (-35+1)/2 = -17.
	 */
	private static int spacingUp2 = (-35 * Screen.height / 120 + 1) / 2;
	private static int contentWidth = (190 * Screen.width / 160 + 1) / 2;
	private static int book = (4 * Screen.width / 160 + 1) / 2;
	private static int panel = (300 * Screen.width / 160 + 1) / 2;
	private static int lineHeight = (20 * Screen.height / 120 + 1) / 2;
	// also assigns the consecutive type ids 2, 3 and 4
	private static int itemTypeCount = (itemTypeFour = (itemTypeThree = (itemTypeTwo = 1 + 1) + 1) + 1) + 1;
	/**
	 * Rewritten on every timed frame of mode 2, to 2000 when bonusEnabled and fastMode are both
	 * set and to 60 otherwise, and compared with elapsedSec.
	 */
	private static int timeLimit = 60;
	private static int localPlayerId;
	/**
	 * Maps turn positions to player ids. It is later pointed at answerSlots, after which both
	 * names refer to one array, so swaps made through order also change answerSlots.
	 */
	private static int[] order = {0, 1, 2, 3};
	private static int[] npcTypes;
	private static AnimationPlayer backButton;
	private static AnimationPlayer closeButton;
	private static long roundStamp;
	private static int playerCount;
	private static int selectedY;
	private static int selectedX;
	private static int ai_cursorIndex;
	private static int offset;
	private static int animationStep;
	private static int cursorIndex;
	private static int fadeLevel;
	private static int fadeTarget;
	private static int correctIndex = 0;
	/**
	 * mode selects the top-level branch of updateState; state is the step within that mode, and
	 * the same state numbers mean different steps in different modes.
	 */
	private static int state;
	private static int mode = 1;
	private static int activeColumn;
	private static boolean awaitingInput;
	/**
	 * Indexed by turn position, not by player id. Mode 1 finalizes answerSlots once a column
	 * reaches 9, mode 2 ends a run at 4, and mode 4 ends the match when scores[0] or scores[1]
	 * reaches 12.
	 */
	private static int[] scores;
	private static int counter;
	private static int questionIndex2;
	private static int questionsAsked;
	private static boolean answerCorrect;
	private static String statusText;
	private static String[] answerChoices;
	private static int[] choiceOrder;
	private static byte[] flags;
	private static boolean inputEnabled;
	private static int filledCount;
	private static int[] answerSlots;
	private static int[] itemLocked;
	private static int lastScore;
	private static int hintCount;
	private static int[] choiceKeys;
	private static int[] choiceIds;
	/**
	 * Marks which of the four choices, 0 to 3, are taken; cursor moves and random target picks
	 * skip flagged entries, so those loops need at least one clear entry to finish.
	 */
	private static boolean[] choiceFlags;
	private static String[][] choiceLabels;
	private static int[][] choiceValues;
	private static int currentColumn;
	private static int bestScore;
	private static boolean pendingRoll;
	private static boolean blinkOn = true;
	private static long lastSoundTime;
	/**
	 * elapsedMs adds up the gaps between successive startTime samples while playerReady is false;
	 * elapsedSec is its whole-second value and lastNowMs the previous sample.
	 */
	private static long elapsedMs;
	private static long elapsedSec;
	private static long lastNowMs;
	private static boolean playerReady;
	private static boolean hasExitPending = false;
	private static boolean pendingSubmenu;
	private static boolean isFirstOption;
	private static boolean exitRequested;
	private static boolean backRequested;
	private static boolean active;
	private static int clickX;
	private static String correctWord;
	private static String helpBody;
	private static int cursorPos;
	private static int editCount;
	private static int charIndex;
	private static int helpOffsetY;
	private static int helpWidth;
	private static int bottomY;
	private static String[] levelNames;
	private static String[][] optionPairs;
	private static boolean needsRedraw = false;
	private static boolean confirmPending = false;
	private static boolean choiceChanged = false;
	private static boolean animating = false;
	private static boolean footerVisible = false;
	private static boolean secondPress = false;
	private static boolean cursorMoved = false;
	private static boolean choicePending = false;
	private static boolean pendingList = false;
	private static boolean pendingPanel = false;
	private static long nextAutoAdvanceTime;
	private static long endClock;
	private static long answerStartMs;
	private static long frameTimer;
	private static long startTime;
	private static SpriteSheet[] sprites;
	private static int tickCount;
	private static long hurryMs;
	private static long frameElapsed;
	private static boolean frameReady;
	private static boolean frameLoaded;
	private static boolean firstFail = true;
	private static boolean timedOut;
	private static Image cachedImage;
	private static int charsShown;
	private static int hoverRow;
	private static boolean iconFlipped;
	private static boolean cursorShifted;
	private static String hintText;
	private static byte dialogType;
	private static byte iconMode;
	private static boolean iconHidden;
	/**
	 * Latch for confirm steps: 0 when idle, a startTime stamp after the first confirm, and -1 to
	 * complete the step; -1 also lets the key blocks run with no key pressed.
	 */
	private static long elapsedTime;
	private static boolean hasCoins;
	private static boolean hasKeys;
	private static boolean answerOk;
	/**
	 * Set to 1 at choiceKeys[cursorIndex] whenever the local player commits a choice in mode 2.
	 */
	static byte[] checksum;
	private static boolean bonusEnabled;
	private static boolean fastMode;
	private static int cheatInput;
	private static int curLevel;
	private static int keyAction;

	/**
	 * Called once per frame. Several branches return early after a transition, so the checks
	 * further down only see the new state on the next call.
	 */
	private static void updateState() throws Exception {
		if (mode == 1) {
			if (state == 10) {
				setSoftKeys(-1, -2);
				drawSoftKeys();
			}

			// The flag passed to updateTimer differs between the answer states 10 and 11 and the
			// rest of the range 6 to 14.
			if (state >= 10 && state <= 11) {
				updateTimer(true);
			} else if (state >= 6 && state <= 14) {
				
				if (mode == 1) {
					setSoftKeys(-1, -2);
				} else {
					setSoftKeys(1, -2);
				}
				drawSoftKeys();
				updateTimer(false);
			}
		
			// State 9 opens answering as state 10 with a fade from 0 to 1. When the local column
			// (0) answers, the cursor starts on the first slot findFreeSlot accepts and the back
			// button animation restarts.
			if (state == 9) {
				state = 10;
				cursorMoved = true;
				needsRedraw = true;
				fadeTarget = 1;
				fadeLevel = 0;
				if (activeColumn == 0) {
					cursorIndex = findFreeSlot(0, true);
					backButton.setOffset(GameCanvas.width >> 1, 25);
					backButton.play(1, 1);
				}
				inputEnabled = true;
			}
			// Any state from 6 to 11 whose nextAutoAdvanceTime passes 15 is forced to state 12,
			// which stops input and shows label 100.
			if (state < 12 && state >= 6 && nextAutoAdvanceTime > 15) {
				state = 12;
				awaitingInput = false;
				playTrack(2);
				needsRedraw = true;
				setLabelText(100, false, 0);
			}
			// States 13 and 14 each wait for nextAutoAdvanceTime to pass 1, giving two timed
			// pauses before nextStep.
			if (state == 13 && nextAutoAdvanceTime > 1) {
				state = 14;
				ensureCurrent();
				onStep(1);
				needsRedraw = true;
			}
			if (state == 14 && nextAutoAdvanceTime > 1) {
				// Below 9, or with no active column (-1), play simply continues. At 9 or more, the
				// active player's id is appended to answerSlots and the remaining slots are filled
				// with random ids from order, each rerolled while isUsedType reports it as used
				// for that slot.
				if (activeColumn == -1 || scores[activeColumn] < 9) {
					nextStep();
				} else {
					answerSlots[filledCount++] = order[activeColumn];
					for (int j = filledCount; j < answerSlots.length; j++) {
						int index;
						for (index = randomInt(playerCount); isUsedType(j, index); index = randomInt(playerCount)) {
							;
						}
						answerSlots[j] = order[index];
					}
					setLabelText(116, false, 0);
					state = 16;
					needsRedraw = true;
				}
			}

			// Ends an answer window, either because the local column timed out in state 10 after
			// roundStamp passed 15 or because state 11 waited past 1. With every player answered
			// (isGameOver) the round goes to state 31; otherwise it returns to state 6 with
			// activeColumn -1, so nobody holds the turn.
			if (roundStamp > 15 && activeColumn == 0 && state == 10 || (state == 11 && roundStamp > 1)) {
				cursorIndex = 0;
				if (state == 10) {
					playTrack(2);
					// flags[0] is 0 while the local player may still claim the turn, 1 once it
					// has, and 2 after its answer window timed out.
					flags[0] = 2;
				}
				new StringBuffer().append("isAllPlyerGivenAns------------>").append(isGameOver());
				if (isGameOver()) {
					setLabelText(135, false, 0);
					state = 31;
				} else {
					if (activeColumn == 0) {
						initMenuLayout();
					}
					state = 6;
					inputEnabled = false;
					activeColumn = -1;
				}
				needsRedraw = true;
			}

			// While waiting in state 6, chooseMove runs once for each timer second divisible by 3.
			// endClock keeps the last second used, so later frames in the same second do nothing;
			// ticks 3, 3, 4, 6 call it at 3 and 6 only.
			if (state == 6) {
				if (nextAutoAdvanceTime % 3 == 0 && nextAutoAdvanceTime != endClock) {
					new StringBuffer().append("timertriger ::").append(nextAutoAdvanceTime);
					new StringBuffer().append("ai_prev_timer timer ::").append(endClock);

					chooseMove(nextAutoAdvanceTime);
					endClock = nextAutoAdvanceTime;
				}
			}

			// An opponent column (above 0) in state 10 is judged once roundStamp passes 1, using
			// the answerCorrect value already set for it.
			if (activeColumn > 0 && roundStamp > 1 && state == 10) {
				if (answerCorrect)
					playTrack(4);
				else
					playTrack(5);

				judgeAnswer(activeColumn);
			}
			// The local confirm enters state 32. Waiting for tickCount to reach 2 delays the
			// verdict, which is cursorIndex == correctIndex.
			if (state == 32 && tickCount >= 2) {
				answerCorrect = cursorIndex == correctIndex;
				new StringBuffer().append("in validate :::").append(tickCount);
				if (answerCorrect)
					playTrack(4);
				else
					playTrack(5);
				judgeAnswer(0);
			}

			// A pressed key, or an elapsedTime of -1, enters input handling; the -1 case lets a
			// pending confirm finish without a key.
			if ((keyAction = GameCanvas.firstPressedKey()) >= 0 || elapsedTime == -1) {
				// With bonusEnabled and fastMode, keys 3 and 4 in state 6 move questionIndex2
				// forward or back through setStep and reload state 6.
				if (bonusEnabled && fastMode) {
					if (state == 6) {
						if (keyAction == 3) {
							setStep(questionIndex2 + 1);
							setState(17, 6, -1);
						} else if (keyAction == 4) {
							setStep(questionIndex2 - 1);
							setState(17, 6, -1);
						}
					}
				}
				new StringBuffer().append("_KEYcode").append(keyAction).append(" GLKey.k_fire::").append(5)
						.append(" GLKey.k_menuOK:").append(18);

				// Key 5 always confirms; key 18 confirms except in states 12, 16 and 31.
				if (keyAction == 5 || (keyAction == 18 && state != 12 && state != 16 && state != 31)
						|| elapsedTime == -1) {
					if (state == 18) {
						updatePhase(2);
					} else if (state == 0) {
						if (keyAction == 18) {
							return;
						}
						setState(17, 1, -1);
						statusText = GameCanvas.getString(84);
						buildMessage();
						openMenuAt(0);
						if (backButton == null) {
							backButton = new AnimationPlayer();
						}
						backButton.setSheet(sprites[21]);
						backButton.setOffset(GameCanvas.width / 2, GameCanvas.height);
						backButton.play(0, 1);
					} else if (state == 16) {
						// isUsedType(filledCount, 0) leads to state 24. A full answerSlots leads
						// to state 18 with string 96 + randomInt(2). Otherwise the active column
						// is locked in itemLocked and play continues.
						if (isUsedType(filledCount, 0)) {
							needsRedraw = true;
							hasCoins = true;
							setState(17, 24, 6);
							setSoftKeys(1, -2);
						} else if (filledCount == answerSlots.length) {
							setState(17, 18, -1);
							statusText = GameCanvas.getString(96 + randomInt(2));
							buildMessage();
							openMenuAt(1);
							setSoftKeys(1, -1);
						} else {
							itemLocked[activeColumn] = 1;
							cachedImage = null;
							nextStep();
						}
					} else if (state == 24) {
						// Adopts answerSlots as the new order and swaps the local player to
						// position 0 if it sits at position 1 or 2, then switches to mode 2.
						order = answerSlots;
						for (int j = 0; j < 3; j++) {
							if (order[j] == localPlayerId && j != 0) {
								int temp = order[0];
								order[0] = order[j];
								order[j] = temp;
								break;
							}
						}
						mode = 2;
						new StringBuffer().append("playerIDs::").append(order.length);
						showHint();
					} else if (state == 31) {
						nextStep();
					} else if (state == 12) { /* timed out */
						setLabelText(135, false, 0);
						state = 31;
						setSoftKeys(1, -2);
						needsRedraw = true;
					} else if (state == 2) {
						showHint();
						needsRedraw = true;
						return;
					} else if (state < 6) {
						// Key 18 is ignored in states 3 and 5, so only key 5 leaves them.
						// advanceDialogLine returns false while the message has more to show, and
						// then the frame only redraws.
						if ((state == 3 || state == 5) && keyAction == 18) {
							return;
						}
						boolean stateComplete;
						if (!(stateComplete = advanceDialogLine())) {
							needsRedraw = true;
							return;
						} else {
							if (state == 4) {
								setState(17, 5, 5);
							} else if (state == 5) {
								// State 5 uses the elapsedTime latch: the first confirm stores
								// startTime and returns, and only the -1 pass moves to state 6 and
								// clears the latch to 0.
								if (elapsedTime == 0) {
									elapsedTime = startTime;
									return;
								} else if (elapsedTime == -1) {
									setState(17, state + 1, -1);
									elapsedTime = 0;
								}
							} else {
								setState(17, state + 1, -1);
							}
						}
						if (state == 2) {
							statusText = GameCanvas.getString(115);
							buildMessage();
						} else if (state == 4) {
							statusText = GameCanvas.getString(85);
							buildMessage();
							openMenuAt(2);
						} else if (state == 6) {
							if (keyAction != 18) {
								setLabelText(87 + randomInt(2), false, 0);
								footerVisible = true;
								onStep(1);
								inputEnabled = true;
								resetReturn();
								initMenuLayout();
							}
						}
					} else if (state == 6) {
						if (keyAction == 18) {
							return;
						}
						// The first confirm in state 6 claims the answer for the local column via
						// beginAnswer(0) and sets flags[0] to 1; later presses only set
						// secondPress.
						if (flags[0] == 0) {
							playTrack(1);
							beginAnswer(0);
							flags[0] = 1;
							onStep(2);
						} else {
							secondPress = true;
						}
					}
				}

				// Keys 2 and 1 move the local cursor to the next free slot forward or backward and
				// keep it in place when findFreeSlot returns -1. Key 5 moves to state 32 with
				// tickCount reset.
				if (activeColumn == 0 && state == 10) {
					if (keyAction == 2) {
						cursorMoved = true;
						iconMode = 2;
						int next;
						if ((next = findFreeSlot(cursorIndex + 1, true)) != -1) {
							cursorIndex = next;
						}
					} else if (keyAction == 1) {
						cursorMoved = true;
						iconMode = 1;
						int next;
						if ((next = findFreeSlot(cursorIndex - 1, false)) != -1) {
							cursorIndex = next;
						}
					} else if (keyAction == 5) {
						cursorMoved = true;
						iconMode = 0;
						state = 32;
						tickCount = 0;
					}
				}
				// Key 19 hands off to state 28 and beginSession whatever the current state; a
				// resume does the same.
				if (keyAction == 19) {
					setState(28, -1, -1);
					beginSession();
				}

			}

			if (GameCanvas.justResumed) {
				setState(28, -1, -1);
				beginSession();
				return;
			}

		} else if (mode == 2) {
			// While a confirm latch is pending in state 6, the rest of mode 2 is skipped. A -1
			// latch is cleared to 0, and only key 19 or a resume is honoured.
			if (state == 6 && elapsedTime != 0) {
				if (elapsedTime == -1) {
					elapsedTime = 0;
				}
				if (keyAction == 19) {
					setState(28, -1, -1);
					beginSession();
				}

				if (GameCanvas.justResumed) {
					setState(28, -1, -1);
					beginSession();
				}
				return;
			}

			if (state == 21) {
				prepareTurn();
				needsRedraw = true;
			}

			// pendingRoll shows label 105 once on the local player's turn or 104 on another
			// player's turn.
			if (state == 22 && pendingRoll) {
				if (order[currentColumn] == localPlayerId) {
					setLabelText(105, false, 0);
				} else {
					setLabelText(104, false, 0);
				}
				pendingRoll = false;
			} else if (state == 22 && order[currentColumn] != localPlayerId) {

				// On an opponent's turn, each timer tick steps the cursor to the next unflagged
				// choice, wrapping from 3 to 0, until it reaches the preselected target
				// choiceIds[currentColumn]. The first tick there flags the choice and the next one
				// commits it.
				updateTimer(false);

				if (nextAutoAdvanceTime >= 1) {

					if (cursorIndex == choiceIds[currentColumn]) {
						if (choiceFlags[cursorIndex]) {
							int j = 0;
							for (int k = 0; k < 3; k++) {
								if (order[k] == localPlayerId) {
									j = k;
									break;
								}
							}
							// The opponent's score comes from rollOutcome and is rerolled until it
							// differs both from lastScore and from the score at position j, where
							// j is the local player's position among the first three entries of
							// order.
							scores[currentColumn] = rollOutcome(npcTypes[order[currentColumn]], mode, 0L);
							for (; scores[currentColumn] == lastScore
									|| scores[currentColumn] == scores[j];) {
								scores[currentColumn] = rollOutcome(npcTypes[order[currentColumn]], mode, 0L);
							}
							lastScore = scores[currentColumn];
							// After currentColumn advances, the next column gets a random
							// unflagged target from 0 to 3.
							if (++currentColumn < playerCount) {
								int index;
								for (index = randomInt(4); choiceFlags[index]; index = randomInt(4)) {
									;
								}
								choiceIds[currentColumn] = index;
							}
							state = 21;
							inputEnabled = false;
							onStep(1);
							needsRedraw = true;
						} else {
							choiceFlags[cursorIndex] = true;
							choiceChanged = true;
						}
					} else {
						hoverRow = cursorIndex;
						iconMode = 2;
						cursorIndex = cursorIndex < 3 ? ++cursorIndex : 0;
						while (choiceFlags[cursorIndex]) {
							cursorIndex = cursorIndex < 3 ? ++cursorIndex : 0;
						}
						choiceChanged = true;
					}
					onStep(1);
				}

			}

			// After the local player commits a choice, hasExitPending waits two ticks before
			// dialog state 1 opens with string 106.
			if (state == 22 && tickCount >= 2 && hasExitPending) {
				setState(17, 1, -1);
				statusText = GameCanvas.getString(106);
				buildMessage();
				openMenuAt(2);

				hasExitPending = false;
				tickCount = 0;
			}
			// State 23 blinks: each time frameElapsed reaches 150, blinkOn flips and tickCount
			// rises. After six flips, about 900 ms, timers are no longer updated and blinkOn stays
			// true.
			if (state == 23) {
				if (tickCount < 6) {
					animating = true;
					updateTimers();
				} else {
					blinkOn = true;
				}
				if (frameElapsed >= 150) {
					blinkOn = !blinkOn;
					resetTimers();
					tickCount++;
				}
			}
			// The run continues while time remains, the column's score is not 4, and
			// questionIndex2 is not 11 in states 11 or 13. Otherwise it ends in state 23 with the
			// score replaced by bestScore, label 109 for a score of 4 or 110 otherwise, and
			// timedOut set when the limit was reached.
			if (state >= 6 && state <= 13) {
				setSoftKeys(1, -2);

				if (elapsedSec < timeLimit && scores[currentColumn] != 4
						&& ((state != 13 && state != 11) || questionIndex2 != 11)) {
					if (bonusEnabled && fastMode) {
						timeLimit = 2000;
					} else {
						timeLimit = 60;
					}
					lastSoundTime = startTime;
					if (!playerReady) {
						// The clock adds the gap between this frame's startTime and the previous
						// one unless playerReady pauses it, and a negative total reads as 0.
						// Example: elapsedMs 2300 plus a 900 ms gap gives 3200 and elapsedSec 3.
						elapsedSec = (elapsedMs += (lastSoundTime - lastNowMs)) / 1000 < 0 ? 0 : elapsedMs / 1000;
						accumulateTime();
					}
					lastNowMs = lastSoundTime;
				} else {
					if (elapsedSec >= timeLimit) {
						timedOut = true;
					}
					scores[currentColumn] = bestScore;
					state = 23;
					if (elapsedSec >= timeLimit) {
						playTrack(2);
					}
					needsRedraw = true;
					animating = true;
					resetTimers();
					if (scores[currentColumn] == 4) {
						setLabelText(109, true, 0);
					} else {
						setLabelText(110, true, 0);
					}
				}
			}

			// The feedback states 13 and 11 pause the clock through playerReady and call nextStep
			// once the timer ticks. State 6 with no latch, and state 10, clear the pause again.
			if (state == 13 || state == 11) {
				playerReady = true;

				updateTimer(false);

				if (nextAutoAdvanceTime >= 1) {
					nextStep();
				}
			}

			if ((state == 6 && elapsedTime == 0) || state == 10) {
				playerReady = false;
			}
			if ((keyAction = GameCanvas.firstPressedKey()) >= 0) {

				if (bonusEnabled && fastMode) {
					if (state == 6) {
						if (keyAction == 3) {
							setStep(questionIndex2 + 1);
							setState(17, 6, -1);
						} else if (keyAction == 4) {
							setStep(questionIndex2 - 1);
							setState(17, 6, -1);
						}
					}
				}
				// State 3 opens state 4 with string 102. State 4 shows consecutive strings until
				// counter reaches 2 and then moves to state 21. State 1 walks the strings from 106
				// until counter reaches 3.
				if (state < 6 && (keyAction == 5 || keyAction == 18)) {
					if (state == 3 && keyAction != 18) {
						setState(17, 4, -1);
						openMenuAt(2);
						statusText = GameCanvas.getString(102);
						buildMessage();
					} else if (state == 4) {
						if (counter < 2) {
							if (advanceDialogLine()) {
								statusText = GameCanvas.getString(102 + counter);
								buildMessage();
								counter++;
							}
							needsRedraw = true;
						} else {
							counter = 1;
							inputEnabled = false;
							onStep(1);
							setState(17, 21, 7);
						}
					} else if (state == 1) {
						if (counter < 3) {
							statusText = GameCanvas.getString(106 + counter);
							buildMessage();
							counter++;
							needsRedraw = true;
						} else {
							// Starts the timed run: the latch takes startTime and the clock is
							// zeroed. lastNowMs is set to the same startTime, so the first
							// measured gap starts now.
							setState(17, 6, -1);
							elapsedTime = startTime;
							closeButton.reset();
							resetReturn();
							elapsedSec = 0;
							elapsedMs = 0;
							lastNowMs = startTime;
						}
					}
				} else if (state == 21 && (keyAction == 5 || keyAction == 18)) {
					prepareTurn();
					needsRedraw = true;
					onStep(1);
				} else if (state == 22 && order[currentColumn] == localPlayerId && !hasExitPending) {
					if (keyAction == 2) {
						hoverRow = cursorIndex;
						iconMode = 2;
						cursorIndex = cursorIndex < 3 ? ++cursorIndex : 0;
						while (choiceFlags[cursorIndex]) {
							cursorIndex = cursorIndex < 3 ? ++cursorIndex : 0;
						}
						choiceChanged = true;
					} else if (keyAction == 1) {
						hoverRow = cursorIndex;
						iconMode = 1;
						cursorIndex = cursorIndex > 0 ? --cursorIndex : 3;
						while (choiceFlags[cursorIndex]) {
							cursorIndex = cursorIndex > 0 ? --cursorIndex : 3;
						}
						choiceChanged = true;
					} else if (keyAction == 5 || keyAction == 18) {
						// Committing a choice flags it, records it in checksum and loads that
						// choice's labels and answer order, so correctIndex becomes
						// choiceValues[cursorIndex][questionIndex2].
						choiceIds[currentColumn] = cursorIndex;
						choiceFlags[cursorIndex] = true;
						checksum[choiceKeys[cursorIndex]] = 1;
						answerChoices = choiceLabels[cursorIndex];
						correctIndex = (choiceOrder = choiceValues[cursorIndex])[questionIndex2];
						hasExitPending = true;
						choiceChanged = true;
						tickCount = 0;
						iconMode = 0;
					}
					// With bonusEnabled, key 16 while cheatInput ends in digit 7 ends selection at
					// once: currentColumn jumps to playerCount, scores become 0, 0, 1, and the
					// local player is swapped to position 0.
					if (bonusEnabled && keyAction == 16 && cheatInput % 10 == 7) {
						setState(17, 21, -1);
						currentColumn = playerCount;
						scores[0] = 0;
						scores[1] = 0;
						scores[2] = 1;
						int i = 0;
						while (i < playerCount) {
							if (order[i] == localPlayerId && i > 0) {
								int temp = order[0];
								order[0] = localPlayerId;
								order[i] = temp;
							}
							i++;
						}
					}
				} else if (state == 6) {
					if (keyAction == 5 || keyAction == 18) {
						// Confirm is ignored until charsShown reaches 15.
						if (charsShown < 15)
							return;
						state = 10;
						playTrack(1);
						fadeTarget = 1;
						fadeLevel = 0;
						cursorIndex = 0;
						hoverRow = 3;
						playerReady = true;
						footerVisible = true;
						iconFlipped = true;
					}
				} else if (state == 10) {
					if (keyAction == 2) {
						hoverRow = cursorIndex;
						cursorIndex = cursorIndex < 3 ? ++cursorIndex : 0;
						footerVisible = true;
						cursorShifted = true;
					} else if (keyAction == 1) {
						hoverRow = cursorIndex;
						cursorIndex = cursorIndex > 0 ? --cursorIndex : 3;
						footerVisible = true;
						cursorShifted = true;
					} else if (elapsedSec < timeLimit - 1 && keyAction == 5 || keyAction == 18) {
						// A correct answer adds one to the column's score, except with
						// bonusEnabled and fastMode, and raises bestScore when exceeded. A wrong
						// answer resets the score to 0. Input then stops until state 13 or 11
						// moves on.
						if (answerCorrect = cursorIndex == correctIndex) {
							playTrack(4);
							if (!bonusEnabled || !fastMode) {
								scores[currentColumn]++;
							}
							if (bestScore < scores[currentColumn]) {
								bestScore = scores[currentColumn];
							}
							state = 13;
						} else {
							playTrack(5);
							scores[currentColumn] = 0;
							state = 11;
						}
						animating = true;
						footerVisible = true;
						cursorShifted = true;
						inputEnabled = false;
						onStep(1);
					}
				} else if (state == 13 || state == 11) {
					if (keyAction == 5 || keyAction == 18) {
						nextStep();
					}
				} else if (state == 23) {
					// Confirming the state 23 summary gives the next column a random unflagged
					// target and returns to state 21.
					if (keyAction == 5 || keyAction == 18) {
						needsRedraw = true;
						inputEnabled = false;
						onStep(1);
						tickCount = 0;
						if (++currentColumn < playerCount) {
							int index;
							for (index = randomInt(4); choiceFlags[index]; index = randomInt(4)) {
								;
							}
							choiceIds[currentColumn] = index;
						}
						setState(17, 21, 8);
					}
				} else if (state == 16) {
					if (keyAction == 5 || keyAction == 18) {
						hasKeys = true;
						setState(17, 24, 9);
					}
				} else if (state == 24) {
					if (keyAction == 5 || keyAction == 18) {
						// Adopts answerSlots as order again, this time without reordering, and
						// switches to mode 4.
						order = answerSlots;
						iconHidden = false;
						mode = 4;
						new StringBuffer().append("playerIDs::").append(order.length);
						showHint();
					}
				} else if (state == 18) {
					if (keyAction == 5 || keyAction == 18) {
						updatePhase(2);
					}
				}

				if (keyAction == 19) {
					setState(28, -1, -1);
					beginSession();
				}
			}
			if (GameCanvas.justResumed) {
				setState(28, -1, -1);
				beginSession();
				return;
			}

		} else if (mode == 4) {
			if (state == 6) {
				// updateChoice runs first each frame. When backRequested is set together with
				// exitRequested, word entry in state 30 opens. Otherwise the pending answer is
				// judged, and a right one credits clickX to position 1.
				updateChoice();
				if (!answerOk) {
					if (backRequested) {
						if (exitRequested) {
							setState(17, 30, -1);
							frameTimer = 0;
							pendingList = true;
						} else {
							if (answerCorrect) {
								state = 13;
								scores[1] += clickX;
								playTrack(4);
							} else {
								state = 11;
								playTrack(5);
							}
							resetTimers();
							needsRedraw = true;
						}
					} else if (active && !exitRequested && !backRequested) {
						// answerStartMs in whole seconds, clamped at 0, triggers chooseMove once
						// on every third second, with endClock guarding repeats as in mode 1.
						long secs = answerStartMs / 1000 < 0 ? 0 : answerStartMs / 1000;
						if (secs % 3 == 0 && secs != endClock) {
							chooseMove(secs);

							new StringBuffer().append("taking ai, right:").append(answerCorrect);
							if (bonusEnabled && fastMode) {
								backRequested = false;
							}
							if (backRequested) {
								resetTimers();
								pendingPanel = true;

								// After a wrong opponent answer, the first two hints come from
								// optionPairs for this question. On the third, answerCorrect is
								// forced true and hintText is shown with no cursor.
								if (!answerCorrect) {
									if (hintCount < 2) {
										setLabelText(130 + randomInt(2), true, 2);
										helpBody = optionPairs[questionIndex2][hintCount];
										hintCount++;
									} else {
										answerCorrect = true;
									}
								}

								if (answerCorrect) {
									setLabelText(127 + randomInt(3), true, 1); /* show right answer */
									helpBody = hintText;
									cursorPos = -1;
								}
							}

							endClock = secs;
						}
					}
				}

			} else if (state == 13) {
				/* right */
				updateTimers();
				if (frameElapsed / 1000 >= 1) {
					resetTimers();
					backRequested = false;

					// After one second of feedback, position 0 at 12 or more goes to state 19,
					// playing track 3 only the first time via firstFail. Position 1 at 12 goes to
					// state 18. Otherwise the next question starts in state 27 with hintCount
					// reset.
					if (scores[0] >= 12) {
						if (firstFail) {
							playTrack(3);
							firstFail = false;
						}
						setState(17, 19, -1);
						statusText = GameCanvas.getString(134);

					} else if (scores[1] >= 12) {
						setState(17, 18, -1);
						statusText = GameCanvas.getString(96);

					} else {
						questionIndex2++;
						questionsAsked++;
						hintCount = 0;
						state = 27;
						statusText = GameCanvas.getString(124);
					}
					buildMessage();
					resetLayout();
					openMenuAt(2);
				}
			} else if (state == 11) {
				/* wrong */
				updateTimers();
				// A wrong answer returns to state 6 after one second, with pendingSubmenu set.
				if (frameElapsed / 1000 >= 1) {
					backRequested = false;
					state = 6;
					pendingSubmenu = true;
					resetTimers();
					needsRedraw = true;
				}
			}

			if (state == 30) {
				updateTimers();
				// In word entry, 1.5 s without a key moves the cursor on if a letter was entered
				// there; each key resets the timers. After 60 s of frameTimer the entry fails into
				// state 11 with label 100.
				if (hurryMs >= 1500) { /* change char after 1.5 sec */
					if (cursorPos < helpBody.length() - 1 && editCount > 0) {

						advanceCursor();
						editCount = 0;
						charIndex = 0;
						pendingList = true;
					}
					resetTimers();
				}
				if (frameTimer / 1000 >= 60) {
					setLabelText(100, true, 0);
					playTrack(5);
					state = 11;
					resetTimers();
					GameCanvas.initKeyMaps();
					needsRedraw = true;
				}
			} else if (state == 27) {
				// Before the first question, state 27 shows string 125 and waits in state 28.
				// Later questions go straight to state 5, passing -1 instead of 10 as setState's
				// third argument and showing label 126 when iconHidden is set.
				if (questionIndex2 == 0) {
					statusText = GameCanvas.getString(125);
					buildMessage();
					state = 28;
					needsRedraw = true;
				} else {
					int cur = 10;
					if (iconHidden) {
						cur = -1;
						setLabelText(126, true, 0);
					}
					setState(17, 5, cur);

				}
			}
			if ((keyAction = GameCanvas.firstPressedKey()) >= 0 || elapsedTime == -1) {

				if (bonusEnabled && fastMode) {
					if (state == 6) {
						if (keyAction == 3 && questionIndex2 < levelNames.length - 1) {
							questionIndex2++;
							resetLayout();
							resetReturn();
							setState(17, 6, -1);
						} else if (keyAction == 4 && questionIndex2 > 0) {
							questionIndex2--;
							resetLayout();
							resetReturn();
							setState(17, 6, -1);
						}
					}
				}
				if (state == 3 && keyAction == 5) {
					setState(17, 4, -1);
					openMenuAt(2);
					statusText = GameCanvas.getString(119);
					buildMessage();
					counter = 1;
				} else if (state == 4 && (keyAction == 5 || keyAction == 18)) {
					// Walks the strings from 119 until counter reaches 4, then queues the
					// question. bottomY is 0 if order[0] is the local player; otherwise it becomes
					// 1 and the first two positions are swapped.
					if (counter < 4) {
						if (advanceDialogLine()) {
							statusText = GameCanvas.getString(119 + counter);
							buildMessage();
							counter++;
						}
						needsRedraw = true;
					} else {
						counter = 1;
						statusText = GameCanvas.getString(124);
						buildMessage();
						state = 27;
						if (order[0] == localPlayerId) {

							bottomY = 0;
						} else {
							/* Change player order */
							bottomY = 1;
							int temp = order[0];
							order[0] = order[1];
							order[1] = temp;
						}
					}
				} else if (state == 28 && (keyAction == 5 || keyAction == 18)) {
					setLabelText(126, true, 0);
					setState(17, 5, -1);
				} else if (state == 5 && keyAction == 5) {
					// On questions whose parity matches bottomY, state 29 opens a two-option
					// choice with label 123. On the others, the back button animation plays first,
					// and the frame returns early if the button or sprite sheet 10 is missing.
					if (questionIndex2 % 2 == bottomY) {
						setState(17, 29, -1);
						setLabelText(123, false, 0);
						cursorIndex = 0;
						choicePending = true;
					} else {
						isFirstOption = false;
						exitRequested = false;
						if (backButton == null || sprites[10] == null)
							return;
						backButton.setSheet(sprites[10]);
						backButton.setOffset(GameCanvas.width >> 1, 0);
						backButton.play(3, 1);
						state = 29;
						resetReturn();
						resetTimers();
						frameReady = false;
						needsRedraw = true;
					}
					dialogType = 0;
				} else if (state == 29) {
					// Key 5 steps dialogType from 0 to 1 with label 124. On matching-parity
					// questions it then steps from 1 to 2 with label 132, setting exitRequested
					// when cursor 0 is chosen. At dialogType 2, keys 3 and 4 toggle the cursor
					// between 0 and 1.
					if ((dialogType == 0 || (dialogType == 1 && questionIndex2 % 2 == bottomY)) && keyAction == 5) {
						if (dialogType == 1) {
							if (cursorIndex == 0) {
								isFirstOption = true;
							} else {
								isFirstOption = false;
							}
							exitRequested = isFirstOption;
							setLabelText(132, false, 0);
						} else {
							setLabelText(124, false, 0);
						}
						dialogType++;
						needsRedraw = true;
					} else if ((keyAction == 3 || keyAction == 4) && dialogType == 2) {
						cursorIndex = cursorIndex == 0 ? 1 : 0;
						needsRedraw = true;
						if (cursorIndex == 0) {
							isFirstOption = true;
						} else {
							isFirstOption = false;
						}
						exitRequested = isFirstOption;
					} else if ((keyAction == 5 || elapsedTime == -1)
							&& (dialogType == 2 || (questionIndex2 % 2 != bottomY && dialogType == 1))) {
						// The final confirm uses the latch: the first pass stamps startTime and
						// returns, and the -1 pass records the choice, plays the sheet 10
						// animation and enters state 6.
						if (elapsedTime == 0) {
							elapsedTime = startTime;
							return;
						} else if (elapsedTime == -1) {
							if (cursorIndex == 0) {
								isFirstOption = true;
							} else {
								isFirstOption = false;
							}
							exitRequested = isFirstOption;
							backButton.setSheet(sprites[10]);
							backButton.setOffset(GameCanvas.width / 2, 0);
							backButton.play(3, 1);
							state = 6;
							resetReturn();
							resetTimers();
							frameReady = false;
							needsRedraw = true;
							elapsedTime = 0;
						}
					}
				} else if (state == 6 && keyAction == 5 && active && exitRequested && !pendingSubmenu) {
					backRequested = true;
					playTrack(1);
					helpBody = "";
					for (int total = 0; total < correctWord.length(); total++) {
						if (isPlainChar(correctWord.charAt(total))) {
							helpBody = new StringBuffer().append(helpBody).append(correctWord.charAt(total)).toString();
						} else
							helpBody = new StringBuffer().append(helpBody).append(" ").toString();
					}
					if (bonusEnabled) {
						helpBody = correctWord;
					}
					cursorPos = -1;
					advanceCursor();
					charIndex = 0;
					editCount = 0;
					helpWidth = -1;
					helpOffsetY = -1;
					initCursors();
					resetTimers();
					pendingPanel = true;
				} else if (state == 30) {
					resetTimers();
					// Keys 6 to 15 are multi-tap keys. Repeating a key cycles charIndex through
					// keypadLetters[key - 6], wrapping to 0 after the last letter, while a
					// different key after an edit first advances the cursor.
					if (keyAction >= 6 && keyAction <= 15) {
						helpOffsetY = keyAction;
						if (helpWidth != helpOffsetY && editCount != 0) {
							editCount = 0;
							charIndex = 0;
							if (helpWidth != -1 && cursorPos < helpBody.length() - 1) {
								advanceCursor();
							}
						}

						// The letter from currentChar replaces the character at cursorPos, with
						// separate cases for the first, middle and last positions; "C T" with
						// cursorPos 1 and letter A becomes "CAT".
						if (cursorPos == 0 && helpBody.length() == 1) {
							helpBody = new StringBuffer().append("").append(currentChar()).toString();
						}
						if (cursorPos == 0 && helpBody.length() > 1) {
							helpBody = new StringBuffer().append(currentChar())
									.append(helpBody.substring(1, helpBody.length())).toString();
						} else if (cursorPos > 0 && cursorPos < helpBody.length() - 1) {
							helpBody = new StringBuffer().append(helpBody.substring(0, cursorPos)).append(currentChar())
									.append(helpBody.substring(cursorPos + 1, helpBody.length())).toString();
						} else if (cursorPos > 0 && cursorPos == helpBody.length() - 1) {
							helpBody = new StringBuffer().append(helpBody.substring(0, cursorPos)).append(currentChar())
									.toString();
						}

						editCount++;
						if (charIndex < keypadLetters[keyAction - 6].length - 1) {
							charIndex++;
						} else {
							charIndex = 0;
						}
						new StringBuffer().append("answerString  ").append(helpBody);
						helpWidth = helpOffsetY;
						pendingList = true;
					} else if (keyAction == 3) {
						// Keys 3 and 4 move the cursor back and forward within helpBody and
						// restart the multi-tap cycle.
						if (cursorPos > 0) {
							rewindCursor();
							editCount = 0;
							charIndex = 0;
						}
						pendingList = true;
					} else if (keyAction == 4) {
						if (cursorPos < helpBody.length() - 1) {
							advanceCursor();
							editCount = 0;
							charIndex = 0;
						}
						pendingList = true;
					} else if (keyAction == 5 || keyAction == 18) {
						GameCanvas.initKeyMaps();
						// Only an exact match with correctWord wins. scores[0] gains clickX, or is
						// set straight to 12 under bonusEnabled without fastMode, which the state
						// 13 check then treats as a finished match.
						if (correctWord.equals(helpBody)) {
							setLabelText(127 + randomInt(3), true, 1);
							playTrack(4);
							state = 13;
							resetTimers();
							if (bonusEnabled) {
								if (!fastMode) {
									scores[0] = 12;
								}
							} else {
								scores[0] += clickX;
							}
							needsRedraw = true;
							helpBody = correctWord;
							cursorPos = -1;
						} else {
							setLabelText(130 + randomInt(2), true, 2);
							playTrack(5);
							state = 11;
							resetTimers();
							needsRedraw = true;
						}
					}
				} else if (state == 19 && (keyAction == 5 || keyAction == 18)) {
					boolean stateComplete;
					if (stateComplete = advanceDialogLine()) {
						// After the final message, frameLoaded leads to updatePhase(1), a curLevel
						// below 3 to the state 20 prompt, and anything else to updatePhase(5).
						if (frameLoaded) {
							updatePhase(1);
						} else if (curLevel < 3) {
							state = 20;
							statusText = GameCanvas.getString(136);
							buildMessage();
							resetLayout();
							openMenuAt(1);
							needsRedraw = true;
						} else {
							updatePhase(5);
						}
					} else {
						needsRedraw = true;
					}
				} else if (state == 20) {
					// Finishing the message calls updatePhase(4). Key 19 while the message is
					// still open (confirmPending) calls updatePhase(3) and returns, skipping the
					// general key 19 handling below.
					if (keyAction == 5 || keyAction == 18) {
						if (advanceDialogLine()) {
							updatePhase(4);
							firstFail = true;
							confirmPending = false;
						} else {
							confirmPending = true;
							needsRedraw = true;
						}
					} else if ((keyAction == 19) && confirmPending) {
						confirmPending = false;
						updatePhase(3);
						return;
					}
				} else if (state == 12 && keyAction == 5) {
					// Confirming a timeout reveals correctWord and moves to state 31.
					helpBody = correctWord;
					cursorPos = -1;
					setLabelText(135, false, 0);
					state = 31;
					answerOk = false;
					needsRedraw = true;
				} else if (state == 31 && keyAction == 5) {
					// Moves to the next question, wrapping to 0 after index 9, or after 29 with
					// fastMode and bonusEnabled.
					questionIndex2++;
					questionsAsked++;
					if (fastMode && bonusEnabled) {
						if (questionIndex2 > 29) {
							questionIndex2 = 0;
						}
					} else if (questionIndex2 > 9) {
						questionIndex2 = 0;
					}
					state = 27;
					statusText = GameCanvas.getString(124);
					buildMessage();
					resetLayout();
					openMenuAt(2);
				} else if (state == 18 && (keyAction == 5 || keyAction == 18)) {
					updatePhase(2);
				}

				// In mode 4, key 19 and a resume also reset the key maps before handing off to
				// beginSession.
				if (keyAction == 19) {
					GameCanvas.initKeyMaps();
					setState(28, -1, -1);
					beginSession();
				}
			}
			if (GameCanvas.justResumed) {
				GameCanvas.initKeyMaps();
				setState(28, -1, -1);
				beginSession();
			}
		}
	}
}
