/*
 * Pairs int arrays of attribute values with int index fields. An index field selects the entry at
 * that zero-based position in its array, so attrs_16842804_16842901_index4 = 4 selects 16843039,
 * the fifth entry. The index fields are declared interleaved across arrays, so nearby declarations
 * need not share an array. Every array below lists its values in ascending order, and every index
 * field's value is below the length of its array.
 */
package app.resources;

/**
 * Styleable attribute arrays, each named after its first entries, and the indices into them;
 * an index field carries its array's name followed by the index it holds.
 */
public abstract class StyleableRes {
    /**
     * In attrs_16842804_16842901 the entries run 16842804, 16842901, 16842904, 16842923, 16843039,
     * so position 4 lands on 16843039; index5 and index6 below select 16843087 and 16843237.
     */
    public static int attrs_16842804_16842901_index4 = 4;
    /**
     * Selects 2130969416, the second and last entry of attrs_2130969321_2130969416; its index0
     * partner is declared much further down the list.
     */
    public static int attrs_2130969321_2130969416_index1 = 1;
    /**
     * Selects 2130970004, the third entry of attrs_2130968723_2130968743; the same value is at
     * position 1 in attrs_2130968723_2130970004, so reading an index field against the wrong one
     * of these two arrays returns a different entry.
     */
    public static int attrs_2130968723_2130968743_index2 = 2;
    public static int attrs_16843039_2130968613_index7 = 7;
    /**
     * attrs_16842766_16842906 holds 67 entries, so its index fields range from 0 to 66; position
     * 34 holds 2130969048 and position 35 holds 2130969049.
     */
    public static int attrs_16842766_16842906_index34 = 34;
    public static int attrs_16842804_16842901_index5 = 5;
    public static int attrs_16842766_16842906_index35 = 35;
    public static int attrs_16842804_16842901_index6 = 6;
    /**
     * attrs_16843017_16843264 has three entries, and index0 to index2 cover all of them: 16843017,
     * 16843264 and 2130969239.
     */
    public static int attrs_16843017_16843264_index0 = 0;
    public static int attrs_2130968723_2130970004_index0 = 0;
    /**
     * attrs_16842901_16842902 has 16 entries; its largest index field, index14, selects
     * 2130969826, one before the last entry, 2130969881.
     */
    public static int attrs_16842901_16842902_index0 = 0;
    public static int attrs_16842766_16842906_index36 = 36;
    public static int attrs_16842804_16842901_index7 = 7;
    public static int attrs_16843017_16843264_index1 = 1;
    public static int attrs_2130968723_2130970004_index1 = 1;
    public static int attrs_16842901_16842902_index1 = 1;
    public static int attrs_16842766_16842906_index37 = 37;
    public static int attrs_16842804_16842901_index8 = 8;
    public static int attrs_16843017_16843264_index2 = 2;
    public static int attrs_16842901_16842902_index2 = 2;
    public static int attrs_16842766_16842906_index38 = 38;
    public static int attrs_16842804_16842901_index9 = 9;
    /**
     * 2130969701 is at position 0 here but at 20 in attrs_16843039_16843040, 37 in
     * attrs_16842804_16842901, 17 in attrs_16842964_16843191, 7 in attrs_2130968871_2130968872 and
     * 57 in attrs_16842766_16842906, so an index value means nothing apart from its own array.
     */
    public static int attrs_2130969701_2130969704_index0 = 0;
    public static int attrs_16842901_16842902_index3 = 3;
    public static int attrs_16842766_16842906_index39 = 39;
    public static int attrs_16842804_16842901_index10 = 10;
    /**
     * attrs_16843296_2130969718 has three entries; index0 to index2 select 16843296, 2130969718
     * and 2130969719.
     */
    public static int attrs_16843296_2130969718_index0 = 0;
    public static int attrs_2130969701_2130969704_index1 = 1;
    public static int attrs_16842901_16842902_index4 = 4;
    public static int attrs_16842766_16842906_index40 = 40;
    public static int attrs_16842804_16842901_index11 = 11;
    public static int attrs_16843296_2130969718_index1 = 1;
    public static int attrs_16842901_16842902_index5 = 5;
    public static int attrs_16842766_16842906_index41 = 41;
    public static int attrs_16842804_16842901_index12 = 12;
    public static int attrs_16843296_2130969718_index2 = 2;
    /**
     * attrs_16843958_16844159 and attrs_16842804_16844159 differ only at position 0: in either
     * array index1 selects 16844159 and index2 selects 2130969415, while index0 selects 16843958
     * in one and 16842804 in the other.
     */
    public static int attrs_16843958_16844159_index0 = 0;
    public static int attrs_16842901_16842902_index6 = 6;
    public static int attrs_16842766_16842906_index42 = 42;
    public static int attrs_16842804_16842901_index13 = 13;
    public static int attrs_16843958_16844159_index1 = 1;
    public static int attrs_16842901_16842902_index7 = 7;
    public static int attrs_16842766_16842906_index43 = 43;
    public static int attrs_16842804_16842901_index14 = 14;
    /**
     * attrs_16842964_16843191 has 21 entries; positions 15 to 20 hold 2130969275, 2130969677,
     * 2130969701, 2130969704, 2130969765 and 2130969766, so index19 selects 2130969765.
     */
    public static int attrs_16842964_16843191_index0 = 0;
    public static int attrs_16843958_16844159_index2 = 2;
    public static int attrs_16842901_16842902_index8 = 8;
    public static int attrs_16842766_16842906_index44 = 44;
    public static int attrs_16842804_16842901_index15 = 15;
    public static int attrs_16842964_16843191_index1 = 1;
    public static int attrs_16842901_16842902_index9 = 9;
    public static int attrs_16842766_16842906_index45 = 45;
    public static int attrs_16842804_16842901_index16 = 16;
    public static int attrs_16842964_16843191_index2 = 2;
    /**
     * Selects 16842804, which also begins attrs_16842804_16842901 and attrs_16842804_2130969039;
     * only the second number in each name tells these three arrays apart.
     */
    public static int attrs_16842804_16844159_index0 = 0;
    public static int attrs_16842901_16842902_index10 = 10;
    public static int attrs_16842766_16842906_index46 = 46;
    public static int attrs_16842804_16842901_index17 = 17;
    public static int attrs_16842964_16843191_index3 = 3;
    public static int attrs_16842804_16844159_index1 = 1;
    public static int attrs_16842901_16842902_index12 = 12;
    public static int attrs_16842766_16842906_index47 = 47;
    public static int attrs_16842804_16842901_index18 = 18;
    public static int attrs_16842964_16843191_index4 = 4;
    public static int attrs_16842804_16844159_index2 = 2;
    public static int attrs_16842901_16842902_index14 = 14;
    public static int attrs_16842766_16842906_index48 = 48;
    public static int attrs_16842804_16842901_index19 = 19;
    public static int attrs_16842964_16843191_index5 = 5;
    public static int attrs_16842766_16842906_index49 = 49;
    public static int attrs_16842804_16842901_index20 = 20;
    public static int attrs_16842964_16843191_index6 = 6;
    /**
     * attrs_2130969434_2130969436 has five entries, so index4 selects its last value, 2130969912.
     */
    public static int attrs_2130969434_2130969436_index0 = 0;
    /**
     * A one-entry array is named after that entry alone, and 0 is its only valid index;
     * attrs_2130968677 and attrs_2130968670 work the same way.
     */
    public static int attrs_2130969876_index0 = 0;
    public static int attrs_16842766_16842906_index50 = 50;
    public static int attrs_16842804_16842901_index21 = 21;
    public static int attrs_16842964_16843191_index7 = 7;
    public static int attrs_2130969434_2130969436_index1 = 1;
    public static int attrs_16842766_16842906_index51 = 51;
    public static int attrs_16842804_16842901_index22 = 22;
    public static int attrs_16842964_16843191_index8 = 8;
    public static int attrs_2130969434_2130969436_index2 = 2;
    public static int attrs_16842766_16842906_index0 = 0;
    public static int attrs_16842766_16842906_index52 = 52;
    public static int attrs_16842804_16842901_index23 = 23;
    public static int attrs_16842964_16843191_index9 = 9;
    public static int attrs_2130969434_2130969436_index3 = 3;
    public static int attrs_16842766_16842906_index1 = 1;
    public static int attrs_16842766_16842906_index53 = 53;
    public static int attrs_16842804_16842901_index24 = 24;
    public static int attrs_16842964_16843191_index10 = 10;
    public static int attrs_2130969434_2130969436_index4 = 4;
    public static int attrs_16842766_16842906_index2 = 2;
    public static int attrs_16842766_16842906_index54 = 54;
    public static int attrs_16842804_16842901_index25 = 25;
    public static int attrs_16842964_16843191_index11 = 11;
    public static int attrs_16842766_16842906_index3 = 3;
    public static int attrs_16842766_16842906_index55 = 55;
    public static int attrs_16842804_16842901_index26 = 26;
    public static int attrs_16842964_16843191_index12 = 12;
    public static int attrs_2130968677_index0 = 0;
    public static int attrs_16842766_16842906_index4 = 4;
    public static int attrs_16842766_16842906_index56 = 56;
    public static int attrs_16842804_16842901_index27 = 27;
    public static int attrs_16842964_16843191_index13 = 13;
    public static int attrs_16842766_16842906_index5 = 5;
    public static int attrs_16842766_16842906_index59 = 59;
    public static int attrs_16842804_16842901_index28 = 28;
    public static int attrs_16842964_16843191_index14 = 14;
    /**
     * Values in attrs_2130968882_2130968883 are not contiguous: 2130968887 is absent, so index5
     * selects 2130968888, not the first value plus 5. A position cannot be worked out from a
     * value's offset, so use the index field.
     */
    public static int attrs_2130968882_2130968883_index0 = 0;
    public static int attrs_16842766_16842906_index6 = 6;
    public static int attrs_16842766_16842906_index60 = 60;
    public static int attrs_16842804_16842901_index29 = 29;
    public static int attrs_16842964_16843191_index15 = 15;
    public static int attrs_2130968882_2130968883_index1 = 1;
    public static int attrs_16842766_16842906_index7 = 7;
    public static int attrs_16842766_16842906_index61 = 61;
    public static int attrs_16842804_16842901_index30 = 30;
    public static int attrs_16842964_16843191_index16 = 16;
    public static int attrs_2130968882_2130968883_index2 = 2;
    public static int attrs_16842766_16842906_index8 = 8;
    public static int attrs_16842766_16842906_index62 = 62;
    /**
     * attrs_16843039_16843040 has 22 entries; index20 selects 2130969701, which leaves 2130969704
     * at position 21. This array shares its first value with attrs_16843039_2130968613.
     */
    public static int attrs_16843039_16843040_index0 = 0;
    public static int attrs_16842804_16842901_index31 = 31;
    public static int attrs_16842964_16843191_index19 = 19;
    public static int attrs_2130968882_2130968883_index3 = 3;
    public static int attrs_16842766_16842906_index9 = 9;
    public static int attrs_16842766_16842906_index63 = 63;
    public static int attrs_16843039_16843040_index1 = 1;
    public static int attrs_16842804_16842901_index32 = 32;
    public static int attrs_16842964_16843191_index20 = 20;
    public static int attrs_2130968882_2130968883_index4 = 4;
    public static int attrs_16842766_16842906_index10 = 10;
    public static int attrs_16842766_16842906_index64 = 64;
    public static int attrs_16843039_16843040_index2 = 2;
    public static int attrs_16842804_16842901_index33 = 33;
    public static int attrs_2130968882_2130968883_index5 = 5;
    public static int attrs_16842766_16842906_index11 = 11;
    public static int attrs_16842766_16842906_index65 = 65;
    public static int attrs_16843039_16843040_index3 = 3;
    public static int attrs_16842804_16842901_index34 = 34;
    /**
     * Position 5 of attrs_16843277_2130968912 holds 2130969586, the value of
     * AttrRes.attr_2130969586; index9 selects the last entry, 2130970040.
     */
    public static int attrs_16843277_2130968912_index1 = 1;
    public static int attrs_2130968882_2130968883_index6 = 6;
    public static int attrs_16842766_16842906_index12 = 12;
    public static int attrs_16842766_16842906_index66 = 66;
    public static int attrs_16843039_16843040_index4 = 4;
    public static int attrs_16842804_16842901_index35 = 35;
    public static int attrs_16843277_2130968912_index2 = 2;
    public static int attrs_2130968882_2130968883_index7 = 7;
    public static int attrs_16842766_16842906_index13 = 13;
    public static int attrs_16843039_16843040_index5 = 5;
    public static int attrs_16842804_16842901_index36 = 36;
    public static int attrs_16843277_2130968912_index3 = 3;
    public static int attrs_2130968882_2130968883_index8 = 8;
    public static int attrs_16842766_16842906_index14 = 14;
    public static int attrs_16842804_2130969039_index0 = 0;
    public static int attrs_16843039_16843040_index6 = 6;
    public static int attrs_16842804_16842901_index37 = 37;
    public static int attrs_16843277_2130968912_index4 = 4;
    public static int attrs_2130968882_2130968883_index9 = 9;
    public static int attrs_16842766_16842906_index15 = 15;
    public static int attrs_16842804_2130969039_index1 = 1;
    public static int attrs_16843039_16843040_index7 = 7;
    public static int attrs_16842804_16842901_index39 = 39;
    public static int attrs_16843277_2130968912_index6 = 6;
    public static int attrs_16842766_16842906_index16 = 16;
    public static int attrs_16842804_2130969039_index2 = 2;
    public static int attrs_16843039_16843040_index8 = 8;
    public static int attrs_16842804_16842901_index40 = 40;
    public static int attrs_16843277_2130968912_index7 = 7;
    /**
     * attrs_2130968871_2130968872 has 11 entries; positions 7 and 8 hold 2130969701 and
     * 2130969704, and index9 and index10 select 2130969765 and 2130969766.
     */
    public static int attrs_2130968871_2130968872_index0 = 0;
    public static int attrs_16842766_16842906_index17 = 17;
    public static int attrs_16843039_16843040_index9 = 9;
    public static int attrs_16842804_16842901_index41 = 41;
    public static int attrs_16843277_2130968912_index8 = 8;
    public static int attrs_2130968871_2130968872_index1 = 1;
    public static int attrs_16842766_16842906_index18 = 18;
    public static int attrs_16843039_16843040_index10 = 10;
    public static int attrs_16843277_2130968912_index9 = 9;
    public static int attrs_2130968871_2130968872_index2 = 2;
    public static int attrs_16842766_16842906_index19 = 19;
    public static int attrs_16843039_16843040_index11 = 11;
    /**
     * attrs_2130968751_2130968771 jumps from 2130968773 at position 3 to 2130969698 at position 4,
     * so neighbouring positions need not hold neighbouring values.
     */
    public static int attrs_2130968751_2130968771_index0 = 0;
    public static int attrs_2130968871_2130968872_index3 = 3;
    public static int attrs_16842766_16842906_index20 = 20;
    public static int attrs_16843039_16843040_index12 = 12;
    public static int attrs_2130968751_2130968771_index1 = 1;
    /**
     * 16843191 to 16843194 open attrs_16843191_16843192 at positions 0 to 3 but sit at positions 1
     * to 4 of attrs_16842964_16843191, one place later.
     */
    public static int attrs_16843191_16843192_index0 = 0;
    public static int attrs_2130968871_2130968872_index4 = 4;
    public static int attrs_16842766_16842906_index21 = 21;
    public static int attrs_16843039_16843040_index13 = 13;
    public static int attrs_2130968751_2130968771_index2 = 2;
    public static int attrs_16843191_16843192_index1 = 1;
    public static int attrs_2130968871_2130968872_index5 = 5;
    public static int attrs_16842766_16842906_index22 = 22;
    public static int attrs_16843039_16843040_index14 = 14;
    public static int attrs_2130968751_2130968771_index3 = 3;
    public static int attrs_16843191_16843192_index2 = 2;
    public static int attrs_2130968871_2130968872_index6 = 6;
    public static int attrs_16842766_16842906_index23 = 23;
    public static int attrs_16843039_16843040_index15 = 15;
    public static int attrs_2130968751_2130968771_index4 = 4;
    public static int attrs_16843191_16843192_index3 = 3;
    public static int attrs_2130968871_2130968872_index9 = 9;
    public static int attrs_16842766_16842906_index24 = 24;
    public static int attrs_16843039_16843040_index16 = 16;
    public static int attrs_2130968751_2130968771_index5 = 5;
    public static int attrs_16843191_16843192_index4 = 4;
    public static int attrs_2130968871_2130968872_index10 = 10;
    public static int attrs_16842766_16842906_index25 = 25;
    public static int attrs_16843039_16843040_index17 = 17;
    public static int attrs_2130968751_2130968771_index6 = 6;
    public static int attrs_16843191_16843192_index5 = 5;
    public static int attrs_16842766_16842906_index26 = 26;
    public static int attrs_16843039_16843040_index18 = 18;
    public static int attrs_16843191_16843192_index6 = 6;
    /**
     * attrs_16843039_2130968613 has eight entries; index7 selects the last one, 2130969523.
     */
    public static int attrs_16843039_2130968613_index0 = 0;
    public static int attrs_16842766_16842906_index27 = 27;
    public static int attrs_16843039_16843040_index19 = 19;
    /**
     * This is a two-entry array, so index1 selects its last value, 2130968671.
     */
    public static int attrs_2130968670_2130968671_index0 = 0;
    public static int attrs_16843191_16843192_index7 = 7;
    public static int attrs_16843039_2130968613_index1 = 1;
    public static int attrs_16842766_16842906_index28 = 28;
    public static int attrs_16843039_16843040_index20 = 20;
    public static int attrs_2130968670_2130968671_index1 = 1;
    public static int attrs_16843191_16843192_index8 = 8;
    public static int attrs_16843039_2130968613_index2 = 2;
    public static int attrs_16842766_16842906_index29 = 29;
    public static int attrs_16843191_16843192_index9 = 9;
    public static int attrs_16843039_2130968613_index3 = 3;
    public static int attrs_16842766_16842906_index30 = 30;
    public static int attrs_16842804_16842901_index0 = 0;
    /**
     * Both this field and attrs_2130968670_2130968671_index0 select 2130968670, each from its own
     * array.
     */
    public static int attrs_2130968670_index0 = 0;
    public static int attrs_16843039_2130968613_index4 = 4;
    public static int attrs_16842766_16842906_index31 = 31;
    public static int attrs_16842804_16842901_index1 = 1;
    public static int attrs_2130968723_2130968743_index0 = 0;
    public static int attrs_16843039_2130968613_index5 = 5;
    public static int attrs_16842766_16842906_index32 = 32;
    public static int attrs_16842804_16842901_index3 = 3;
    public static int attrs_2130969321_2130969416_index0 = 0;
    public static int attrs_2130968723_2130968743_index1 = 1;
    public static int attrs_16843039_2130968613_index6 = 6;
    public static int attrs_16842766_16842906_index33 = 33;
    /**
     * Here 16843840 at position 2 is followed by 2130968658 at position 3. Like every array below,
     * the values only rise from the first entry to the last, and reordering or inserting entries
     * would shift the positions that the index fields above point to.
     */
    public static int[] attrs_16843039_16843040 = {16843039, 16843040, 16843840, 2130968658, 2130968672, 2130968673,
            2130968674, 2130968675, 2130968676, 2130968678, 2130968679, 2130968680, 2130969243, 2130969472, 2130969473,
            2130969474, 2130969601, 2130969603, 2130969604, 2130969607, 2130969701, 2130969704};
    /**
     * Holds 42 entries at positions 0 to 41; index41 selects the last, 2130969886, and 2130969701
     * and 2130969704 sit at positions 37 and 38.
     */
    public static int[] attrs_16842804_16842901 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087,
            16843237, 2130968752, 2130968753, 2130968757, 2130968758, 2130968760, 2130968761, 2130968762, 2130968764,
            2130968765, 2130968766, 2130968767, 2130968768, 2130968769, 2130968770, 2130968775, 2130968776, 2130968777,
            2130968779, 2130968795, 2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130969041,
            2130969255, 2130969268, 2130969273, 2130969677, 2130969701, 2130969704, 2130969712, 2130969871,
            2130969886};
    /**
     * Holds seven entries; index6 selects 2130969723.
     */
    public static int[] attrs_2130968751_2130968771 = {2130968751, 2130968771, 2130968772, 2130968773, 2130969698,
            2130969721, 2130969723};
    public static int[] attrs_2130968670_2130968671 = {2130968670, 2130968671};
    public static int[] attrs_2130968670 = {2130968670};
    public static int[] attrs_2130969321_2130969416 = {2130969321, 2130969416};
    /**
     * Ends with 2130969239, which attrs_16843017_16843264_index2 selects.
     */
    public static int[] attrs_16843017_16843264 = {16843017, 16843264, 2130969239};
    public static int[] attrs_16843296_2130969718 = {16843296, 2130969718, 2130969719};
    /**
     * 16843237 is at position 5 here, and the same value is at position 6 of
     * attrs_16842804_16842901.
     */
    public static int[] attrs_16842964_16843191 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237,
            2130968658, 2130968659, 2130968887, 2130969025, 2130969267, 2130969269, 2130969270, 2130969271, 2130969274,
            2130969275, 2130969677, 2130969701, 2130969704, 2130969765, 2130969766};
    public static int[] attrs_16843277_2130968912 = {16843277, 2130968912, 2130968913, 2130968914, 2130968915,
            2130969586, 2130969663, 2130970038, 2130970039, 2130970040};
    public static int[] attrs_16843191_16843192 = {16843191, 16843192, 16843193, 16843194, 2130969302, 2130969314,
            2130969315, 2130969322, 2130969323, 2130969327};
    /**
     * Holds three entries; 2130970004 is at position 2 here but at position 1 in the next array.
     */
    public static int[] attrs_2130968723_2130968743 = {2130968723, 2130968743, 2130970004};
    public static int[] attrs_2130968723_2130970004 = {2130968723, 2130970004};
    public static int[] attrs_2130969701_2130969704 = {2130969701, 2130969704};
    public static int[] attrs_16843958_16844159 = {16843958, 16844159, 2130969415};
    public static int[] attrs_16842804_16844159 = {16842804, 16844159, 2130969415};
    public static int[] attrs_2130969434_2130969436 = {2130969434, 2130969436, 2130969579, 2130969774, 2130969912};
    public static int[] attrs_2130968677 = {2130968677};
    public static int[] attrs_2130968882_2130968883 = {2130968882, 2130968883, 2130968884, 2130968885, 2130968886,
            2130968888, 2130968889, 2130968890, 2130968891, 2130968892};
    public static int[] attrs_2130968871_2130968872 = {2130968871, 2130968872, 2130968873, 2130968874, 2130968875,
            2130968876, 2130968877, 2130969701, 2130969704, 2130969765, 2130969766};
    public static int[] attrs_16843039_2130968613 = {16843039, 2130968613, 2130968634, 2130968655, 2130968658,
            2130968659, 2130969025, 2130969523};
    /**
     * Its first value, 16842901, is the second entry of attrs_16842804_16842901.
     */
    public static int[] attrs_16842901_16842902 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907,
            16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969226, 2130969236, 2130969826,
            2130969881};
    public static int[] attrs_2130969876 = {2130969876};
    /**
     * Holds 67 entries; position 66 holds 2130969780, the target of the highest index field, and
     * 2130969701 and 2130969704 occupy positions 57 and 58.
     */
    public static int[] attrs_16842766_16842906 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095,
            16843098, 2130968699, 2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130968705, 2130968706,
            2130968707, 2130968708, 2130968709, 2130968893, 2130968894, 2130968895, 2130968896, 2130968897, 2130968898,
            2130969033, 2130969034, 2130969035, 2130969036, 2130969037, 2130969038, 2130969044, 2130969045, 2130969046,
            2130969047, 2130969048, 2130969049, 2130969050, 2130969053, 2130969250, 2130969251, 2130969252, 2130969253,
            2130969258, 2130969259, 2130969260, 2130969261, 2130969611, 2130969612, 2130969613, 2130969614, 2130969615,
            2130969626, 2130969627, 2130969628, 2130969647, 2130969648, 2130969649, 2130969701, 2130969704, 2130969750,
            2130969751, 2130969752, 2130969753, 2130969754, 2130969778, 2130969779, 2130969780};
    /**
     * Holds three entries that start with 16842804, as attrs_16842804_16844159 does; index2
     * selects 2130969040.
     */
    public static int[] attrs_16842804_2130969039 = {16842804, 2130969039, 2130969040};
}
