/*
 * Runs scripted quests from three byte tables of 4-byte records: quest state (questData, indexed
 * by quest id minus one), trigger conditions (questConditions) and result actions (questResults).
 * tryStartQuest picks the first condition row whose trigger, target and value match an eligible
 * quest, then collects that quest's result rows in table order. advanceQuestResult applies one
 * action per call and, after the last, ends the quest and marks it done unless its field 3 is set.
 * Actions write GameScreen, bag, battle and map-layer state directly. loadAll must run before the
 * other calls, and tryStartQuest before advanceQuestResult.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class QuestManager implements UiConstants {
   /**
    * Condition records: quest id, trigger type, target, value. Rows of type 0 are item
    * prerequisites, with the item id and the required count.
    */
   private byte[] questConditions;
   /**
    * Four bytes per quest. Field 1 must be nonzero for the quest to be matched, field 2 is set
    * when it ends, and field 3 lets an ended quest match again and keeps it from being marked
    * done.
    */
   public static byte[] questData;
   private int conditionCount;
   /**
    * Result records: quest id, action code, value, extra.
    */
   public static byte[] questResults;
   /**
    * Indices into questResults for the running quest, filled by tryStartQuest. resultCursor points
    * at the next one to apply.
    */
   private int[] pendingResultIndices;
   private int resultCursor = 0;
   private int resultCount;
   public static int activeQuestId = 0;
   /**
    * Action 7 sets this by quest id, and action 14 clears it when it is 4 for quest 7 or 3 for
    * quest 34.
    */
   public byte hiddenTaskStage = 0;
   public boolean quizTalkShown = false;
   private GameScreen owner;

   /**
    * Matches any row of the quest, whatever its trigger type, whose target byte equals value.
    * Action 4 passes currentStage + 1, so its map edit happens only if such a row exists.
    */
   private boolean hasConditionOnStage(int questId, int value) {
      boolean found = false;

      for(int i = 0; i < this.conditionCount; ++i) {
         if(this.questConditions[i * 4] == questId && this.questConditions[i * 4 + 2] == value) {
            found = true;
            break;
         }
      }

      return found;
   }

   public void loadAll() {
      questData = null;
      this.questConditions = null;
      questResults = null;
      questData = this.loadQuestTable("byte_quests");
      this.questConditions = this.loadQuestTable("byte_qConditions");
      // Only whole 4-byte records are counted, and trailing bytes are ignored.
      this.conditionCount = this.questConditions.length / 4;
      questResults = this.loadQuestTable("byte_qResults");
      this.resultCount = questResults.length / 4;
   }

   /**
    * value and extra are bytes 2 and 3 of a result row. restoring is true only when called from
    * restoreQuestResults. Several codes treat quests 44, 48, 51, 52 and 56 differently, depending
    * on money and bag state.
    */
   private void applyQuestAction(int questId, int action, byte value, byte extra, boolean restoring) {
      // Default for action 8. It stays 5 when quest 44's talk was already shown and dialogPassed
      // is true.
      byte messageId = 5;
      switch(action) {
      case 1:
         this.owner.rideActive = true;
         this.owner.rideStep = 0;
         this.owner.rideX = 0;
         this.owner.rideHold = true;
         this.owner.curtainClosing = true;
         break;
      case 2:
         this.owner.facingDir = value;
         break;
      case 3:
         // Quest 48 skips the item here and the fee in action 16 while money is under 300.
         if(questId == 48 && GameScreen.money < 300) {
            break;
         }

         GameScreen.bag.addItem(value, extra);
         break;
      case 4:
         if(this.hasConditionOnStage(questId, GameScreen.currentStage + 1)) {
            // eventCells holds 3 bytes per value, and bytes 1 and 2 index layerObject. The pause is
            // skipped while restoring.
            SceneRenderer.layerObject[GameScreen.eventCells[(value - 1) * 3 + 1]][GameScreen.eventCells[(value - 1) * 3 + 2]] = extra;
            SceneRenderer.needsRedraw = true;
            if(!restoring) {
               this.owner.frameDelay(30L);
            }
         }
         break;
      case 5:
         this.owner.walkTo(value, extra);
         if(!GameScreen.walkStarted) {
            GameScreen.walkStarted = true;
         }
         break;
      case 6:
         if(value != 0) {
            this.owner.changeScreen((byte)4);
            break;
         }

         this.owner.changeScreen((byte)6);
         break;
      case 7:
         if(questId == 43) {
            this.hiddenTaskStage = 1;
         }

         if(questId == 44) {
            this.hiddenTaskStage = 4;
         }

         if(questId == 45) {
            this.hiddenTaskStage = 0;
         }

         // For quest 48 the flag write is skipped only when value is not 49, money is under 300
         // and the bag holds no item 57.
         if(questId == 48 && value != 49 && GameScreen.money < 300 && GameScreen.bag.itemCounts[57] == 0) {
            break;
         }

         if(questId == 51) {
            this.hiddenTaskStage = 2;
         }

         if(questId == 52) {
            // For quest 52, value 52 with answeredYes false resets hiddenTaskStage and zeroes
            // extra, so the write below stores 0.
            if(value != 52) {
               // Below 500 the write is skipped. With 500 or more the write happens either way,
               // but only a yes buys five of item 57 for 500.
               if(GameScreen.money < 500) {
                  break;
               }

               if(this.owner.answeredYes) {
                  GameScreen.bag.addItem(57, 5);
                  GameScreen.money -= 500;
                  this.owner.showMessage("\u4ed8\u51fa\u91d1\u94b1 500 \u6587");
               }
            } else if(!this.owner.answeredYes) {
               this.hiddenTaskStage = 0;
               extra = 0;
            }
         }

         if(questId == 53) {
            this.hiddenTaskStage = 0;
         }

         if(questId == 56) {
            this.hiddenTaskStage = 3;
         }

         if(questId == 57) {
            this.hiddenTaskStage = 0;
         }

         if(value != 0) {
            // Sets field 1 of quest number value, which findMatchingQuest requires to be nonzero,
            // so extra 0 blocks that quest and nonzero allows it. value 0 writes nothing.
            questData[(value - 1) * 4 + 1] = extra;
         }
         break;
      case 8: {
         // After quest 44's first talk, later talks show message 6 unless dialogPassed is true.
         // Other quests use value.
         if(this.quizTalkShown) {
            if(questId == 44) {
               if(!this.owner.dialogPassed) {
                  messageId = 6;
               }
            } else {
               messageId = value;
            }
         } else {
            if(questId == 44) {
               this.quizTalkShown = true;
            }

            messageId = value;
         }

         // Quests 48 and 52 replace the chosen message depending on money and
         // answeredYes.
         byte feeMessage = questId == 48 ? (GameScreen.money < 300 ? (byte)10 : (byte)9) : messageId;
         // For example, quest 52 with money 450 shows 17, and with 600 and answeredYes shows 18.
         // Quest 48 with money 250 shows 10.
         byte shownMessage = questId == 52 ? (GameScreen.money >= 500 ? (this.owner.answeredYes ? (byte)18 : (byte)19) : (byte)17) : feeMessage;
         this.owner.startNpcTalk(shownMessage);
         break;
      }
      case 10:
         if(questId == 44) {
            this.owner.quizMode = true;
         }

         // Below 500 money quest 52 starts no dialog. Otherwise it clears quizMode, which quest 44
         // sets.
         if(questId == 52) {
            if(GameScreen.money < 500) {
               break;
            }

            this.owner.quizMode = false;
         }

         this.owner.dialogRound = 0;
         this.owner.beginDialog();
         break;
      case 11:
         this.owner.curtainActive = true;
         this.owner.curtainLeft = 0;
         this.owner.curtainRight = 240;
         this.owner.curtainClosing = true;
         break;
      case 12:
         GameScreen.battle.startEncounter(new byte[]{value}, false, extra);
         break;
      case 13:
         GameScreen.bag.skillIds[value] = 1;
         this.owner.showMessage("\u5b66\u4f1a " + GameData.skillNames[value]);
         break;
      case 14:
         if(this.hiddenTaskStage == 4 && questId == 7) {
            // 177 is field 1 of quest 45, since (45 - 1) * 4 + 1 = 177, so quest 45 can no longer
            // be matched.
            questData[177] = 0;
            this.hiddenTaskStage = 0;
         }

         if(this.hiddenTaskStage == 3 && questId == 34) {
            this.hiddenTaskStage = 0;
         }

         GameScreen.arrivalEvent = extra;
         GameScreen.currentStage = value;
         GameScreen.showStageName = true;
         this.owner.changeScreen((byte)5);
         break;
      case 15:
         this.owner.showNotice();
         break;
      case 16:
         if(questId == 48 && GameScreen.money < 300) {
            break;
         }

         // value counts hundreds: value 3 takes 300 and shows 300 in the message.
         GameScreen.money -= value * 100;
         this.owner.showMessage("\u4ed8\u51fa\u91d1\u94b1 " + value * 100 + " \u6587");
         break;
      case 17:
         if(questId == 48 && GameScreen.bag.itemCounts[57] == 0) {
            break;
         }

         BagScreen.mainTaskText = value;
         GameScreen.missionNoticeOn = true;
         break;
      case 18:
         // Scaled by ten, so value 5 gives 50.
         this.owner.gainExperience(value * 10);
         break;
      case 19:
         if(questId == 51) {
            GameScreen.battle.questFlag51 = true;
         }

         if(questId == 56) {
            GameScreen.battle.questFlag56 = true;
         }

         GameScreen.battle.recalcStats();
         // Only quests 51 and 56 run a battle round start and end right after the recalculation.
         if(questId != 51 && questId != 56) {
            break;
         }

         GameScreen.battle.startRound();
         GameScreen.battle.endRound();
         break;
      case 20:
         if(value == 3) {
            this.owner.npcSceneLayout = 0;
         } else if(value == 5) {
            this.owner.npcSceneLayout = 1;
         }

         this.owner.runNpcScene(value, extra);
         break;
      case 21:
         this.owner.startEffect();
         break;
      case 22:
         // 0 restarts the fall from frame 0 and 1 marks it finished. Other values change nothing.
         if(value == 0) {
            this.owner.playerStanding = false;
            this.owner.fallDone = false;
            this.owner.fallFrame = 0;
            break;
         }

         if(value == 1) {
            this.owner.playerStanding = false;
            this.owner.fallDone = true;
         }
         break;
      case 23:
         this.owner.startLightning();
         break;
      case 24:
         GameScreen.menu.splitText(GameScreen.menu.messages[4], 145);
         this.owner.endingActive = true;
         this.owner.changeScreen((byte)8);
         break;
      case 25:
         BagScreen.hiddenTaskText = value;
         GameScreen.missionNoticeOn = true;
         break;
      default:
         break;
      }
   }

   public QuestManager(GameScreen owner) {
      this.owner = owner;
   }

   // A quest is blocked while any of its item-count prerequisites is not reached.
   private boolean allPrerequisitesMet(int questId) {
      for(int i = 0; i < this.conditionCount; ++i) {
         // For example, row {12, 0, 57, 2} blocks quest 12 until the bag holds two of item 57.
         if(this.questConditions[i * 4] == questId && this.questConditions[i * 4 + 1] == 0 && GameScreen.bag.itemCounts[this.questConditions[i * 4 + 2]] < this.questConditions[i * 4 + 3]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Returns the first matching quest id, or 0 if none. Eligible means field 1 is set, field 2 is
    * clear or field 3 is set, and every item prerequisite is met.
    */
   private int findMatchingQuest(int targetId, int targetValue, int trigger) {
      byte questId = 0;

      for(int i = 0; i < this.conditionCount; ++i) {
         if(this.questConditions[i * 4 + 1] == trigger && this.questConditions[i * 4 + 2] == targetId && this.questConditions[i * 4 + 3] == targetValue
               && this.checkQuestFlag(this.questConditions[i * 4], 1)
               && (!this.checkQuestFlag(this.questConditions[i * 4], 2) | this.checkQuestFlag(this.questConditions[i * 4], 3))
               && this.allPrerequisitesMet(this.questConditions[i * 4])) {
            questId = this.questConditions[i * 4];
            break;
         }
      }

      return questId;
   }

   // The first two bytes of a table file hold its length as high * 128 + low.
   private byte[] loadQuestTable(String name) {
      byte[] header = new byte[4];
      this.readResource("/data/" + name + ".dat", header, 0, 2);
      // For example, header bytes 3 and 10 give 3 * 128 + 10 = 394 bytes. The second read skips
      // those two header bytes.
      byte[] table = new byte[header[0] * 128 + header[1]];
      this.readResource("/data/" + name + ".dat", table, 2, table.length);
      return table;
   }

   /**
    * Replays actions 1 and 4 of every result row whose quest has field 2 set. restoring is true,
    * so action 4 does not pause.
    */
   public void restoreQuestResults() {
      for(int i = 0; i < this.resultCount; ++i) {
         if(this.checkQuestFlag(questResults[i * 4], 2) && (questResults[i * 4 + 1] == 1 || questResults[i * 4 + 1] == 4)) {
            this.applyQuestAction(questResults[i * 4], questResults[i * 4 + 1], questResults[i * 4 + 2], questResults[i * 4 + 3], true);
         }
      }
   }

   private void readResource(String path, byte[] buffer, int offset, int length) {
      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
         // Reopens the resource on every call. offset is a skip within the file, and data always
         // lands at buffer index 0; readFully waits for all length bytes. On IOException the rest
         // of the buffer keeps its previous contents.
         stream.skipBytes(offset);
         stream.readFully(buffer, 0, length);
         stream.close();
      } catch (IOException e) {
         System.out.println("Error");
      }
   }

   public void advanceQuestResult(int questId) {
      // Runs once every pending action is applied. A quest with no result rows ends on the first
      // call. Unless field 3 is set, clearing field 1 and setting field 2 keeps findMatchingQuest
      // from picking the quest again.
      if(this.resultCursor == this.pendingResultIndices.length) {
         GameScreen.questRunning = false;
         GameScreen.walkStarted = false;
         GameScreen.interactLocked = true;
         if(!this.checkQuestFlag(questId, 3)) {
            questData[(questId - 1) * 4 + 1] = 0;
            questData[(questId - 1) * 4 + 2] = 1;
         }
      } else {
         int resultIndex = this.pendingResultIndices[this.resultCursor];
         this.applyQuestAction(questId, questResults[resultIndex * 4 + 1], questResults[resultIndex * 4 + 2], questResults[resultIndex * 4 + 3], false);
         // Moving the cursor one step per call lets each action finish its effect before the next
         // call.
         ++this.resultCursor;
      }
   }

   public boolean tryStartQuest(int targetId, int targetValue, int trigger) {
      boolean matched = false;
      int questId = this.findMatchingQuest(targetId, targetValue, trigger);
      if(questId > 0) {
         // Trigger 4 starts only when fireQuestReady is set. Otherwise it returns true without
         // starting. Results are counted first so the index array is sized exactly.
         if(trigger != 4 || GameScreen.fireQuestReady) {
            GameScreen.questRunning = true;
            activeQuestId = questId;
            int count = 0;

            for(int i = 0; i < this.resultCount; ++i) {
               if(questResults[i * 4] == activeQuestId) {
                  ++count;
               }
            }

            this.pendingResultIndices = new int[count];
            int slot = 0;

            for(int i = 0; i < this.resultCount; ++i) {
               if(questResults[i * 4] == activeQuestId) {
                  this.pendingResultIndices[slot] = i;
                  ++slot;
               }
            }

            this.resultCursor = 0;
            return true;
         }

         matched = true;
      }

      return matched;
   }

   private boolean checkQuestFlag(int questId, int field) {
      // Quest id 0 is false without reading the table, which also avoids a negative index.
      return questId != 0 && questData[(questId - 1) * 4 + field] != 0;
   }
}
