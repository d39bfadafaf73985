/**
 * Constant screen-layout tables; most hold six entries indexed 0 to 5, while optionPadding and
 * rowSpacing hold five. Several tables are derived from ones declared above them. Java runs static
 * initializers in textual order, so a table that read one declared below it would find null. Keep
 * each derived table after its sources.
 */
public final class UiLayout {
  static final int[] frameWidths = {
    48, 42, 42, 42, 42, 42
  };
  static final int[] frameHeights = {
    38, 28, 28, 28, 28, 28
  };
  /**
   * Index 0 is 175 - 38 = 137; the others are 175 - 28 + 2 = 149.
   */
  static final int[] leftMargins = {
    175 - frameHeights[0], 175 - frameHeights[1] + 2, 175 - frameHeights[2] + 2, 175 - frameHeights[3] + 2, 175 - frameHeights[4] + 2, 175 - frameHeights[5] + 2
  };
  /**
   * Gives 133, then 147 for indices 1 to 4, and 135 for index 5.
   */
  static final int[] topMargins = {
    leftMargins[0] - 4, leftMargins[1] - 2, leftMargins[2] - 2, leftMargins[3] - 2, leftMargins[4] - 2, leftMargins[5] - 14
  };
  /**
   * Index 0 is 175 - (48 + 38) + 1 = 90; the others are 175 - 70 + 1 = 106.
   */
  static final int[] rightMargins = {
    175 - (frameWidths[0] + frameHeights[0]) + 1, 175 - (frameWidths[1] + frameHeights[1]) + 1, 175 - (frameWidths[2] + frameHeights[2]) + 1, 175 - (frameWidths[3] + frameHeights[3]) + 1, 175 - (frameWidths[4] + frameHeights[4]) + 1, 175 - (frameWidths[5] + frameHeights[5]) + 1
  };
  /**
   * Gives 133, then 135 for indices 1 to 4, and 147 for index 5.
   */
  static final int[] bottomMargins = {
    leftMargins[0] - 4, leftMargins[1] - 14, leftMargins[2] - 14, leftMargins[3] - 14, leftMargins[4] - 14, leftMargins[5] - 2
  };
  /**
   * Gives 105 for index 0 and 119 for the rest.
   */
  static final int[] innerOffsets = {
    leftMargins[0] - 32, leftMargins[1] - 30, leftMargins[2] - 30, leftMargins[3] - 30, leftMargins[4] - 30, leftMargins[5] - 30
  };
  static final int[] titleY = {
    171, 174, 174, 174, 174, 174
  };
  static final int[] optionPadding = {
    1, 1, 0, 0, 0
  };
  static final int[] rowSpacing = {
    220, 213, 213, 213, 213
  };
  static final int[] barWidths = {
    60, 60, 60, 60, 64, 60
  };
  static final int[] barHeights = {
    13, 13, 13, 13, 13, 11
  };
  static final int[] itemHeights = {
    63, 63, 63, 63, 63, 63
  };
  static final int[] itemY = {
    106, 106, 106, 106, 106, 116
  };
  /**
   * All entries are 71. Each later labelX table adds 12 (14 at index 5), so labelX7 holds 143, or
   * 155 at index 5.
   */
  static final int[] labelX1 = {
    itemHeights[0] + 8, itemHeights[1] + 8, itemHeights[2] + 8, itemHeights[3] + 8, itemHeights[4] + 8, itemHeights[5] + 8
  };
  static final int[] labelX2 = {
    labelX1[0] + 12, labelX1[1] + 12, labelX1[2] + 12, labelX1[3] + 12, labelX1[4] + 12, labelX1[5] + 14
  };
  static final int[] labelX3 = {
    labelX2[0] + 12, labelX2[1] + 12, labelX2[2] + 12, labelX2[3] + 12, labelX2[4] + 12, labelX2[5] + 14
  };
  static final int[] labelX4 = {
    labelX3[0] + 12, labelX3[1] + 12, labelX3[2] + 12, labelX3[3] + 12, labelX3[4] + 12, labelX3[5] + 14
  };
  static final int[] labelX5 = {
    labelX4[0] + 12, labelX4[1] + 12, labelX4[2] + 12, labelX4[3] + 12, labelX4[4] + 12, labelX4[5] + 14
  };
  static final int[] labelX6 = {
    labelX5[0] + 12, labelX5[1] + 12, labelX5[2] + 12, labelX5[3] + 12, labelX5[4] + 12, labelX5[5] + 14
  };
  static final int[] labelX7 = {
    labelX6[0] + 12, labelX6[1] + 12, labelX6[2] + 12, labelX6[3] + 12, labelX6[4] + 12, labelX6[5] + 14
  };
  /**
   * Entries 0 to 4 are 155 and entry 5 is 169.
   */
  static final int[] labelX8 = {
    labelX7[0] + 12, labelX7[0] + 12, labelX7[0] + 12, labelX7[0] + 12, labelX7[0] + 12, labelX7[5] + 14
  };

  /**
   * Shift binds more loosely than subtraction, so this is (176 - 60) >> 1 = 58.
   */
  static final int centerX = 176 - barWidths[0] >> 1;
}
