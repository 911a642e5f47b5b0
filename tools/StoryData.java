/*
 * Builds the game's story data from code. It first parses the per-stage event triples out of
 * GameData's source, then lays out twenty object maps on those cells, and finally turns a list of
 * quests into three byte tables. Quests are declared through a
 * q(...).when(...).needs(...).then(...) chain that records condition and result rows in
 * declaration order. writeQuests then flattens the rows, so each quest's results keep their
 * chained order. Every file goes under src/main/resources/data: each table behind a two-byte
 * length header, each map behind a width byte and a height byte.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the stage maps (data/map0.map ... map19.map) and the quest tables (data/byte_quests.dat,
 * byte_qConditions.dat, byte_qResults.dat) that tell the story. Run from the project root:
 * java tools/StoryData.java
 *
 * Event positions are read from GameData's event table; the maps put their people and exits on
 * those cells. Quest rows are listed in table order: where two quests share a trigger, the first
 * one enabled, not done and with its items in the bag runs.
 */
public class StoryData {
   // Quest battles (action 12): BattleSystem's meaning of extra.
   // SURVIVE: she wins by standing three enemy rounds; FLEES: the enemy flees below a fifth of its
   // HP, which wins; FLAG1-3 and ALT_ENCOUNTERS: winning sets that saved battle flag; SECOND + id: a
   // second enemy fights beside the first (unused: the fox fight is one she must survive, not win).
   static final int PLAIN = 0, SURVIVE = 1, FLEES = 2, FLAG1 = 3, FLAG2 = 4, FLAG3 = 5, ALT_ENCOUNTERS = 8, SECOND = 10;
   // Enemy ids (GameData.levelStatTable rows 58-68 are the bosses).
   static final int OLD_DEMON_E = 59, TURTLE_SPIRIT_E = 58, DEMON_TURTLE_E = 60, ZOMBIE_KING_E = 61, GHOST_MARSHAL_E = 62,
         FOX_E = 63, DEMON_KING_E = 68;

   // Triggers: 0 an item the bag must hold, 1 walk into the event's person, 2 walk off the map edge
   // standing on the event, 3 step on it, 4 stand on it and press fire.
   static final int NEEDS = 0, BUMP = 1, EDGE = 2, STEP = 3, FIRE = 4;
   // Actions (QuestManager.applyQuestAction).
   static final int RIDE = 1, FACE = 2, ITEM = 3, OBJECT = 4, WALK = 5, SHOP = 6, ENABLE = 7, TALK = 8, ASK = 10,
         CURTAIN = 11, BATTLE = 12, SKILL = 13, GO = 14, NOT_DONE = 15, PAY = 16, TASK = 17, ELIXIR = 18, BLESS = 19,
         ELDER_WALK = 20, EFFECT = 21, FALL = 22, LIGHTNING = 23, ENDING = 24, HIDDEN_TASK = 25;
   /**
    * Directions as FACE values; a 0 given to exit means her facing is kept.
    */
   static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4;
   /**
    * Item ids for ITEM and needs rows; FRUIT and FISH_ITEM are the items 56 and 57 the tests
    * check.
    */
   static final int SWORD = 4, FRUIT = 56, FISH_ITEM = 57, PEARL = 58, MAP_ITEM = 59;
   // Object values, each drawn from the stage's first scene sheet (8 values).
   static final int ROCK = 1, WATER = 2, HOUSE = 3, FOLK = 4, SAGE = 5, DEMON = 6, THING = 7;

   // Quest ids. 7, 34, 43-45, 48, 49, 51-53, 56 and 57 are the ones QuestManager treats specially.
   static final int START = 1, MAN = 2, WOMAN_AGAIN = 3, SHOPKEEPER = 4, JUNK_BUYER = 5, WEAPON_SHOP = 6,
         FOREST_DEEP_OUT = 7, TO_TOWN_GOD = 8, TOWN_GOD = 9, TOWN_GOD_OUT = 10, TO_FOREST = 11, S2_BACK = 12,
         S2_ON = 13, S3_BACK = 14, S3_ON = 15, TO_RIVER_FIRST = 16, TO_RIVER = 17, RIVER_OUT = 18, LAND_GOD = 19,
         DIVE = 20, S6_BACK = 21, S6_ON = 22, S7_BACK = 23, S7_ON = 24, RIVER_BOTTOM_OUT = 25, RIVER_ELDER = 26,
         GRANNY_MAP = 27, TO_BLOOD_LAND = 28, S9_BACK = 29, S9_ON = 30, S10_BACK = 31, S10_ON = 32, S11_BACK = 33,
         TOMB_OUT = 34, S11_ON = 35, ZOMBIE_KING = 36, TO_RIDGE = 37, S13_BACK = 38, S13_ON = 39, S14_BACK = 40,
         S14_ON = 41, S15_BACK = 42, RUMOUR = 43, GRANNY_QUIZ = 44, OLD_DEMON = 45, CAVE_IN = 46, CAVE_OUT = 47,
         FISH = 48, TURTLE_SPIRIT = 49, FOX_CAVE = 50, TURTLE_RUMOUR = 51, MORE_FISH = 52, DEMON_TURTLE = 53,
         TO_MOLING = 54, S17_BACK = 55, MARSHAL_TALK = 56, MARSHAL = 57, S17_ON = 58, S18_BACK = 59, S18_ON = 60,
         SUMMIT_OUT = 61, DEMON_KING = 62, CLOSED = 63;
   /**
    * ON and OFF fill a quest's enabled byte, and ONCE and REPEAT fill its repeat byte.
    */
   static final boolean ON = true, OFF = false, ONCE = false, REPEAT = true;

   /**
    * Filled by readEvents in main; Stage's constructor and put read it, so it must be loaded
    * before writeMaps runs.
    */
   static byte[][] events;
   /**
    * Every q call appends here, and this order, not the id, is the order of the written condition
    * and result rows.
    */
   static List<Quest> quests = new ArrayList<>();

   public static void main(String[] args) throws IOException {
      events = readEvents("src/main/java/GameData.java");
      // The folder is created first because write opens its files there without creating anything.
      Files.createDirectories(Paths.get("src/main/resources/data"));
      writeMaps();
      writeQuests();
   }

   static void writeQuests() throws IOException {
      // ---- Stage 0, the temple square; a new game arrives on event 7 ----
      q(START, ON, ONCE).when(STEP, 0, 7).then(TASK, 0);                        // task 0: ask around the square
      q(MAN, ON, REPEAT).when(BUMP, 0, 12).then(TALK, 0);                       // talk 0: the man saw nothing
      q(RUMOUR, ON, ONCE).when(BUMP, 0, 10)                                     // talk 1: the old demon of the forest
            .then(TALK, 1).then(HIDDEN_TASK, 12).then(ENABLE, OLD_DEMON, 1);    // hidden task 1 (menuState 1)
      // Shares RUMOUR's trigger but comes after it in the list, so it answers only once RUMOUR is
      // done.
      q(WOMAN_AGAIN, ON, REPEAT).when(BUMP, 0, 10).then(TALK, 1);
      q(SHOPKEEPER, ON, ONCE).when(BUMP, 0, 11)                                 // talk 2: a fox took them
            .then(TALK, 2).then(TASK, 1).then(ENABLE, TO_TOWN_GOD, 1).then(ENABLE, TOWN_GOD, 1);
      // Likewise SHOPKEEPER's once-only row comes first on event 11, so the shop opens from the
      // bump after that talk.
      q(JUNK_BUYER, ON, REPEAT).when(BUMP, 0, 11).then(TALK, 31).then(SHOP, 0);  // talk 31: the shop that buys
      q(WEAPON_SHOP, ON, REPEAT).when(BUMP, 0, 8).then(TALK, 30).then(SHOP, 1);  // talk 30: the shop that sells
      // Stays off until SHOPKEEPER enables it; until then the CLOSED row catches walking off at
      // event 4.
      exit(TO_TOWN_GOD, OFF, 0, 4, 1, 1, 0);

      // ---- Stage 1, the town god; the horse ride to stage 2 ----
      // The ride is replayed for every finished quest on a stage load, so this quest is repeatable
      // and clears its own enabled field instead.
      q(TOWN_GOD, OFF, REPEAT).when(BUMP, 1, 2)                                 // talk 3: the horse
            .then(TALK, 3).then(TASK, 2).then(ENABLE, TO_FOREST, 1).then(ENABLE, GRANNY_QUIZ, 1)
            .then(ENABLE, TOWN_GOD, 0).then(RIDE);
      // Leaving stage 1 at event 1 puts her on event 4 of stage 0, the cell quest 8 leaves from.
      exit(TOWN_GOD_OUT, ON, 1, 1, 0, 4, 0);
      exit(TO_FOREST, OFF, 0, 6, 2, 1, UP);

      // ---- Stages 2-4, the forest; the tree granny ----
      exit(S2_BACK, ON, 2, 1, 0, 6, RIGHT);
      // exit takes id, enabled, from stage, from event, to stage, to event and facing; on each
      // forest stage event 2 leads on and event 1 leads back.
      exit(S2_ON, ON, 2, 2, 3, 1, 0);
      exit(S3_BACK, ON, 3, 1, 2, 2, 0);
      exit(S3_ON, ON, 3, 2, 4, 1, 0);
      exit(FOREST_DEEP_OUT, ON, 4, 1, 3, 2, 0);   // quest 7: leaving after the quiz drops hidden task 1
      q(GRANNY_QUIZ, OFF, ONCE).when(BUMP, 4, 4)                                // talk 4, the quiz, talk 5 or 6
            .then(TALK, 4).then(ASK).then(TALK, 5).then(ITEM, FRUIT, 1).then(TASK, 3)
            .then(ENABLE, TO_RIVER_FIRST, 1);                                   // (menuState 4)
      // Enabled by RUMOUR and needs the fruit that GRANNY_QUIZ gives, so both must happen before
      // it.
      q(OLD_DEMON, OFF, ONCE).when(BUMP, 4, 5).needs(FRUIT, 1)                  // hidden task 1: the old demon
            .then(BATTLE, OLD_DEMON_E, FLAG1).then(OBJECT, 5, 0).then(ENABLE, 0, 0);  // (menuState 0)

      // ---- Stage 5, the river and the land god ----
      q(TO_RIVER_FIRST, OFF, ONCE).when(EDGE, 0, 2)                             // talk 7: how to get down?
            .then(GO, 5, 1).then(FACE, UP).then(TALK, 7).then(TASK, 4)
            .then(ENABLE, LAND_GOD, 1).then(ENABLE, TO_RIVER, 1);
      exit(TO_RIVER, OFF, 0, 2, 5, 1, UP);
      exit(RIVER_OUT, ON, 5, 1, 0, 2, UP);
      q(LAND_GOD, OFF, ONCE).when(BUMP, 5, 5)                                   // talk 8: the turtle spirit
            .then(TALK, 8).then(TASK, 5).then(ENABLE, FISH, 1);
      // Talk 9 or 10 by the gold; the item, the payment, the task and the first two ENABLEs are
      // skipped without 300 gold, so the quest stays to be tried again.
      q(FISH, OFF, REPEAT).when(BUMP, 0, 9)                                     // three fish for 300
            .then(TALK, 9).then(ITEM, FISH_ITEM, 3).then(PAY, 3).then(TASK, 6)
            .then(ENABLE, FISH, 0).then(ENABLE, TURTLE_RUMOUR, 1).then(ENABLE, TURTLE_SPIRIT, 1);
      q(TURTLE_RUMOUR, OFF, ONCE).when(BUMP, 0, 9)                              // hidden task 2 (menuState 2)
            .then(HIDDEN_TASK, 13).then(BLESS).then(ENABLE, MORE_FISH, 1);
      // Dialog 20 and talk 17, 18 or 19; ENABLE DEMON_TURTLE buys five fish for 500 on "yes",
      // ENABLE MORE_FISH on "no" drops hidden task 2.
      q(MORE_FISH, OFF, REPEAT).when(BUMP, 0, 9)
            .then(ASK).then(TALK, 17).then(ENABLE, DEMON_TURTLE, 1).then(ENABLE, MORE_FISH, 1);
      // Fire on stage 5 event 7 with three fish; the OBJECT rows show the demon on event 4 for the
      // fight and put the water back afterwards.
      q(TURTLE_SPIRIT, OFF, ONCE).when(FIRE, 5, 7).needs(FISH_ITEM, 3)          // talks 11, 12: the water pearl
            .then(TALK, 11).then(OBJECT, 4, DEMON).then(BATTLE, TURTLE_SPIRIT_E, FLEES).then(OBJECT, 4, WATER)
            .then(ITEM, FISH_ITEM, -3).then(ITEM, PEARL, 1).then(TALK, 12).then(TASK, 7).then(ENABLE, RIVER_ELDER, 1);
      // Listed after TURTLE_SPIRIT on the same cell and trigger; once that quest is done and five
      // fish are in the bag, this one runs.
      q(DEMON_TURTLE, OFF, ONCE).when(FIRE, 5, 7).needs(FISH_ITEM, 5)           // hidden task 2: the demon turtle
            .then(OBJECT, 4, DEMON).then(BATTLE, DEMON_TURTLE_E, FLAG2).then(OBJECT, 4, WATER)
            .then(ITEM, FISH_ITEM, -5).then(ENABLE, 0, 0);                      // (menuState 0)
      // Needs the pearl; without it the CLOSED row on event 6 of stage 5 catches the edge.
      q(DIVE, ON, REPEAT).when(EDGE, 5, 6).needs(PEARL, 1).then(GO, 6, 1).then(FACE, UP);

      // ---- Stages 6-8, under the river; the river elder ----
      exit(S6_BACK, ON, 6, 1, 5, 6, LEFT);
      exit(S6_ON, ON, 6, 2, 7, 1, 0);
      exit(S7_BACK, ON, 7, 1, 6, 2, 0);
      exit(S7_ON, ON, 7, 2, 8, 1, DOWN);
      exit(RIVER_BOTTOM_OUT, ON, 8, 1, 7, 2, DOWN);
      // Talks 13-16; the curtain; the elder walks off with the fruit and back (his object is lifted
      // meanwhile); the elixir: the effect and 1200 experience.
      q(RIVER_ELDER, OFF, ONCE).when(BUMP, 8, 2).needs(FRUIT, 1)
            .then(TALK, 13).then(CURTAIN).then(TALK, 14).then(ITEM, FRUIT, -1)
            .then(OBJECT, 2, 0).then(ELDER_WALK, 3, 12).then(FACE, UP).then(ELDER_WALK, 5, 17).then(OBJECT, 2, SAGE)
            .then(TALK, 15).then(EFFECT).then(ELIXIR, 120).then(TALK, 16).then(TASK, 8).then(ENABLE, GRANNY_MAP, 1);

      // ---- Stage 4 again, then the blood land 9-12 ----
      q(GRANNY_MAP, OFF, ONCE).when(BUMP, 4, 4)                                 // talk 20: the map
            .then(TALK, 20).then(ITEM, MAP_ITEM, 1).then(TASK, 9).then(ENABLE, ZOMBIE_KING, 1);
      // Same pattern as DIVE: the map item opens this edge, and until then CLOSED covers it.
      q(TO_BLOOD_LAND, ON, REPEAT).when(EDGE, 4, 3).needs(MAP_ITEM, 1).then(GO, 9, 1).then(FACE, UP);
      exit(S9_BACK, ON, 9, 1, 4, 3, LEFT);
      exit(S9_ON, ON, 9, 2, 10, 1, 0);
      exit(S10_BACK, ON, 10, 1, 9, 2, 0);
      exit(S10_ON, ON, 10, 2, 11, 1, 0);
      exit(S11_BACK, ON, 11, 1, 10, 2, 0);
      exit(S11_ON, ON, 11, 2, 12, 1, DOWN);
      // Always on and repeatable: every way out of stage 12 switches MARSHAL off before taking her
      // to event 2 of stage 11.
      q(TOMB_OUT, ON, REPEAT).when(EDGE, 12, 1)                                 // quest 34: drops hidden task 3
            .then(ENABLE, MARSHAL, 0).then(GO, 11, 2).then(FACE, DOWN);
      q(ZOMBIE_KING, OFF, ONCE).when(BUMP, 12, 2)                               // the sword; talk 21
            .then(BATTLE, ZOMBIE_KING_E, ALT_ENCOUNTERS).then(OBJECT, 2, 0).then(ITEM, SWORD, 1).then(TALK, 21)
            .then(TASK, 10).then(ENABLE, TO_RIDGE, 1).then(ENABLE, MARSHAL_TALK, 1);
      // MARSHAL_TALK and MARSHAL share event 3; the talk comes first in the list and enables the
      // fight for the next bump.
      q(MARSHAL_TALK, OFF, ONCE).when(BUMP, 12, 3)                              // talk 27: hidden task 3 (menuState 3)
            .then(TALK, 27).then(HIDDEN_TASK, 14).then(BLESS).then(ENABLE, MARSHAL, 1);
      q(MARSHAL, OFF, ONCE).when(BUMP, 12, 3)                                   // hidden task 3: the ghost marshal
            .then(BATTLE, GHOST_MARSHAL_E, FLAG3).then(OBJECT, 3, 0).then(ENABLE, 0, 0);  // (menuState 0)

      // ---- Stages 13-16, the ridge and the fox cave ----
      exit(TO_RIDGE, OFF, 0, 5, 13, 1, UP);
      exit(S13_BACK, ON, 13, 1, 0, 5, UP);
      exit(S13_ON, ON, 13, 2, 14, 1, 0);
      exit(S14_BACK, ON, 14, 1, 13, 2, 0);
      exit(S14_ON, ON, 14, 2, 15, 1, DOWN);
      exit(S15_BACK, ON, 15, 1, 14, 2, DOWN);
      // Bumping the cave mouth, a HOUSE on event 2 of stage 15, always takes her into stage 16.
      q(CAVE_IN, ON, REPEAT).when(BUMP, 15, 2).then(GO, 16, 1).then(FACE, LEFT);
      exit(CAVE_OUT, ON, 16, 1, 15, 3, 0);
      // Talks 22-26: the foxes overpower her, she falls, the lightning (it clears events 2-5 and puts
      // the god, object 21, on event 6; the OBJECT rows keep that after a reload), skill 5.
      q(FOX_CAVE, ON, ONCE).when(BUMP, 16, 2).when(BUMP, 16, 3).when(BUMP, 16, 4).when(BUMP, 16, 5)
            .then(TALK, 22).then(BATTLE, FOX_E, SURVIVE).then(FALL, 0).then(TALK, 23)
            .then(LIGHTNING).then(OBJECT, 2, 0).then(OBJECT, 3, 0).then(OBJECT, 4, 0).then(OBJECT, 5, 0)
            .then(TALK, 24).then(TALK, 25).then(SKILL, 5).then(EFFECT).then(TALK, 26).then(OBJECT, 6, 0)
            .then(TASK, 11).then(ENABLE, TO_MOLING, 1).then(GO, 17, 1).then(FACE, UP);

      // ---- Stages 17-19, the demon mountain and the ending ----
      exit(TO_MOLING, OFF, 0, 3, 17, 1, UP);
      exit(S17_BACK, ON, 17, 1, 0, 3, LEFT);
      exit(S17_ON, ON, 17, 2, 18, 1, 0);
      exit(S18_BACK, ON, 18, 1, 17, 2, 0);
      exit(S18_ON, ON, 18, 2, 19, 1, DOWN);
      exit(SUMMIT_OUT, ON, 19, 1, 18, 2, DOWN);
      // Talks 28, 29: survive three blows (the god's skill 5 is the way), the herb, the end.
      q(DEMON_KING, ON, ONCE).when(BUMP, 19, 4)
            .then(TALK, 28).then(BATTLE, DEMON_KING_E, SURVIVE).then(WALK, 5, 13).then(OBJECT, 2, 0)
            .then(TALK, 29).then(ENDING);

      // Exits not open yet; listed last, so any open exit on the same event comes first.
      q(CLOSED, ON, REPEAT).when(EDGE, 0, 2).when(EDGE, 0, 3).when(EDGE, 0, 4).when(EDGE, 0, 5).when(EDGE, 0, 6)
            .when(EDGE, 4, 3).when(EDGE, 5, 6).then(NOT_DONE);

      // count ends as the highest id, 63, not the number of quests, so the table has 252 bytes and
      // any id never declared keeps an all-zero row.
      int count = 0;
      for (Quest q : quests) {
         count = Math.max(count, q.id);
      }
      byte[] table = new byte[count * 4];
      List<int[]> conditions = new ArrayList<>(), results = new ArrayList<>();
      for (Quest q : quests) {
         // Byte 1 is enabled and byte 3 is repeat; byte 0 and the done byte 2 are left at 0.
         table[(q.id - 1) * 4 + 1] = (byte) (q.enabled ? 1 : 0);
         table[(q.id - 1) * 4 + 3] = (byte) (q.repeat ? 1 : 0);
         // Appending quest by quest keeps each quest's rows together and in the order they were
         // chained.
         conditions.addAll(q.conditions);
         results.addAll(q.results);
      }
      // 252 bytes give the header bytes 1 and 124, since 1 * 128 + 124 = 252.
      writeTable("byte_quests", table);
      writeTable("byte_qConditions", rows(conditions));
      writeTable("byte_qResults", rows(results));
   }

   static void writeMaps() throws IOException {
      // fill leaves event cells open, and put then sets the object on the named events, so scenery
      // from fill never covers a person or an exit.
      stage(0, 16, 16).fill(6, 1, 10, 2, HOUSE).put(1, HOUSE)                   // the temple and its gate
            .put(12, FOLK).put(10, FOLK).put(11, FOLK).put(8, FOLK).put(9, THING).write();
      stage(1, 16, 10).fill(1, 5, 2, 8, HOUSE).put(2, SAGE).write();             // the town god
      stage(2, 10, 20).write();
      stage(3, 8, 16).write();
      stage(4, 10, 20).put(4, SAGE).put(5, DEMON).write();                      // the tree granny, the old demon
      stage(5, 16, 16).fill(1, 1, 14, 2, WATER).put(4, WATER)                   // the river, the temple, the land god
            .put(2, HOUSE).put(3, HOUSE).put(5, SAGE).write();
      stage(6, 8, 20).write();
      stage(7, 16, 20).write();
      stage(8, 22, 19).put(2, SAGE).put(5, THING).put(4, THING).put(3, ROCK).write(); // the elder, his stove
      stage(9, 6, 20).write();
      stage(10, 12, 20).write();
      stage(11, 8, 22).write();
      // (16, 18) is the ring's corner, already ROCK unless an event cell there was cleared; at
      // sets it whatever events say.
      stage(12, 17, 19).put(2, DEMON).put(3, DEMON).at(16, 18, ROCK).write();    // the zombie king, the marshal
      stage(13, 8, 20).write();
      stage(14, 10, 20).write();
      stage(15, 6, 14).put(2, HOUSE).write();                                   // the cave mouth
      stage(16, 16, 16).put(2, DEMON).put(3, DEMON).put(4, DEMON).put(5, DEMON).put(7, FOLK).write(); // foxes, husband
      stage(17, 6, 20).write();
      stage(18, 18, 22).write();
      stage(19, 25, 15).put(4, SAGE).put(2, THING).put(5, THING).write();        // the demon king, the herb
   }

   // An exit walked off the map edge on event of stage, arriving on toEvent of toStage facing face (0 keeps it).
   static void exit(int id, boolean enabled, int stage, int event, int toStage, int toEvent, int face) {
      // Every exit is a repeatable edge quest with one GO row, plus a FACE row unless face is 0.
      Quest q = q(id, enabled, REPEAT).when(EDGE, stage, event).then(GO, toStage, toEvent);
      if (face != 0) {
         q.then(FACE, face);
      }
   }

   static Quest q(int id, boolean enabled, boolean repeat) {
      // The quest is listed at once, before its conditions and results are chained on.
      Quest q = new Quest();
      q.id = id;
      q.enabled = enabled;
      q.repeat = repeat;
      quests.add(q);
      return q;
   }

   static class Quest {
      int id;
      boolean enabled, repeat;
      List<int[]> conditions = new ArrayList<>(), results = new ArrayList<>();

      Quest when(int trigger, int stage, int event) {
         // The stage is stored plus one, so stage 0 is written as 1; when(STEP, 0, 7) on START
         // gives {1, 3, 1, 7}.
         conditions.add(new int[] { id, trigger, stage + 1, event });
         return this;
      }

      Quest needs(int item, int count) {
         // Item rows use trigger 0 and keep the item and count unshifted; needs(FISH_ITEM, 3) on
         // quest 49 gives {49, 0, 57, 3}.
         conditions.add(new int[] { id, NEEDS, item, count });
         return this;
      }

      /**
       * Values are kept as ints here and cut to bytes in rows, so a negative count such as -3
       * survives as a signed byte.
       */
      Quest then(int action, int value, int extra) {
         results.add(new int[] { id, action, value, extra });
         return this;
      }

      Quest then(int action, int value) {
         return then(action, value, 0);
      }

      Quest then(int action) {
         return then(action, 0, 0);
      }
   }

   static Stage stage(int n, int width, int height) {
      return new Stage(n, width, height);
   }

   // Ground 1 everywhere, a ring of rocks round the edge; event cells stay open unless put.
   static class Stage {
      int n;
      byte[][] object;
      Set<Integer> eventCells = new HashSet<>();

      Stage(int n, int width, int height) {
         this.n = n;
         // Indexed [x][y] and all 0 at first; the ring puts ROCK on the outermost column and row
         // on each side.
         object = new byte[width][height];
         for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
               if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                  object[x][y] = ROCK;
               }
            }
         }
         // Events come as (id, x, y) triples; each cell is cleared, even on the ring, and keyed as
         // x * 128 + y, so (6, 2) becomes 770.
         for (int i = 0; i < events[n].length; i += 3) {
            object[events[n][i + 1]][events[n][i + 2]] = 0;
            eventCells.add(events[n][i + 1] * 128 + events[n][i + 2]);
         }
      }

      // Scenery on the rectangle, leaving event cells alone.
      Stage fill(int x0, int y0, int x1, int y1, int value) {
         // Both corners are inclusive: fill(6, 1, 10, 2, ...) covers 5 × 2 = 10 cells.
         for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
               if (!eventCells.contains(x * 128 + y)) {
                  object[x][y] = (byte) value;
               }
            }
         }
         return this;
      }

      // The object on every cell of the event.
      Stage put(int event, int value) {
         boolean found = false;
         for (int i = 0; i < events[n].length; i += 3) {
            // An event may list several triples, and every one gets the value; an id that matches
            // none stops the run.
            if (events[n][i] == event) {
               object[events[n][i + 1]][events[n][i + 2]] = (byte) value;
               found = true;
            }
         }
         if (!found) {
            throw new IllegalArgumentException("stage " + n + " has no event " + event);
         }
         return this;
      }

      Stage at(int x, int y, int value) {
         object[x][y] = (byte) value;
         return this;
      }

      // byte width, byte height, then for x = 0.. and y = height-1 down to 0: ground, object, top.
      void write() throws IOException {
         int width = object.length, height = object[0].length;
         // Three bytes per cell after the two size bytes, so a 16 × 16 stage writes 2 + 768 = 770
         // bytes.
         byte[] out = new byte[2 + width * height * 3];
         out[0] = (byte) width;
         out[1] = (byte) height;
         int k = 2;
         for (int x = 0; x < width; x++) {
            // Columns go left to right, and within each column the rows run from the bottom up.
            for (int y = height - 1; y >= 0; y--) {
               // Ground is always 1 and the top layer always 0; only the object byte varies.
               out[k++] = 1;
               out[k++] = object[x][y];
               out[k++] = 0;
            }
         }
         StoryData.write("map" + n + ".map", out);
      }
   }

   static byte[] rows(List<int[]> rows) {
      byte[] body = new byte[rows.size() * 4];
      for (int i = 0; i < body.length; i++) {
         // Byte i is column i % 4 of row i / 4; byte 6, for example, is column 2 of the second
         // row.
         body[i] = (byte) rows.get(i / 4)[i % 4];
      }
      return body;
   }

   // Two header bytes give the body length as h0 * 128 + h1.
   static void writeTable(String name, byte[] body) throws IOException {
      byte[] out = new byte[body.length + 2];
      // The body length is split into base-128 digits, high then low: 300 bytes give 2 and 44.
      out[0] = (byte) (body.length / 128);
      out[1] = (byte) (body.length % 128);
      System.arraycopy(body, 0, out, 2, body.length);
      write(name + ".dat", out);
   }

   static void write(String name, byte[] bytes) throws IOException {
      // FileOutputStream replaces any existing file, and try-with-resources closes it even when
      // the write throws.
      try (OutputStream os = new FileOutputStream("src/main/resources/data/" + name)) {
         os.write(bytes);
      }
   }

   // GameData's event table: per stage, triples (event id, x, y).
   static byte[][] readEvents(String path) throws IOException {
      String src = new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
      // Finds the start of the outer two-dimensional array under either name; the match ends just
      // after its opening brace.
      Matcher m = Pattern.compile("(mapEvents|pairedIndexTable)\\s*=\\s*new byte\\[\\]\\[\\]\\s*\\{").matcher(src);
      if (!m.find()) {
         throw new IOException("no event table in " + path);
      }
      // Each inner row is a brace group holding only digits, commas and whitespace, so rows must
      // hold plain non-negative numbers that fit in a byte.
      Matcher row = Pattern.compile("\\{([0-9,\\s]*)\\}").matcher(src);
      byte[][] table = new byte[20][];
      int from = m.end();
      // Exactly twenty rows are read, one per stage, and each search starts right after the
      // previous row.
      for (int n = 0; n < 20; n++) {
         row.find(from);
         String[] parts = row.group(1).trim().split("\\s*,\\s*");
         table[n] = new byte[parts.length];
         for (int i = 0; i < parts.length; i++) {
            table[n][i] = Byte.parseByte(parts[i]);
         }
         from = row.end();
      }
      return table;
   }
}
