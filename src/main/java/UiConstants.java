/*
 * Shares the screen size of 240 by 320, key codes and fonts with the classes that implement it.
 * SOFT_KEY_LEFT and SOFT_KEY_RIGHT are the negative codes compared in BagScreen's key handlers.
 * The three fonts use the system face and plain style in medium, small and large size.
 */
import javax.microedition.lcdui.Font;

public interface UiConstants {
  int LEFT = 4;
  int RIGHT = 8;
  int SCREEN_WIDTH = 240;
  int SCREEN_HEIGHT = 320;
  int UNIT_16 = 16;
  int UNIT_32 = 32;
  int UNIT_2 = 2;
  int UNIT_17 = 17;
  int UNIT_3 = 3;
  int UNIT_33 = 33;
  int UNIT_36 = 36;
  int UNIT_40 = 40;
  int UNIT_6 = 6;
  int UNIT_10 = 10;
  int KEY_UP = 1;
  int KEY_DOWN = 6;
  int UNIT_2B = 2;
  int UNIT_5 = 5;
  int UNIT_8 = 8;
  int SOFT_KEY_LEFT = -6;
  int SOFT_KEY_RIGHT = -7;
  int KEY_FIRE = -8;
  int UNIT_42 = 42;
  int UNIT_35 = 35;
  int UNIT_48 = 48;
  int UNIT_49 = 49;
  int UNIT_50 = 50;
  int UNIT_51 = 51;
  int UNIT_52 = 52;
  int UNIT_53 = 53;
  int UNIT_54 = 54;
  int UNIT_55 = 55;
  int UNIT_56 = 56;
  int UNIT_57 = 57;
  byte BYTE_0 = 0;
  byte BYTE_1 = 1;
  byte BYTE_2 = 2;
  byte BYTE_3 = 3;
  byte BYTE_4 = 4;
  byte BYTE_5 = 5;
  byte BYTE_6 = 6;
  byte BYTE_7 = 7;
  byte BYTE_8 = 8;
  byte BYTE_9 = 9;
  int SIZE_24 = 24;
  int ONE = 1;
  int SIZE_20 = 20;
  Font FONT = Font.getFont(0, 0, 0);
  Font FONT_SMALL = Font.getFont(0, 0, 8);
  Font FONT_LARGE = Font.getFont(0, 0, 16);
}
