/*
 * Holds 213 small int values, index001 to index213, and 49 int arrays, attrs01 to attrs49, all
 * public, static and non-final, so any code can reassign a field or overwrite an array element.
 * Because none is a constant variable, none can be a switch case label, and each read fetches the
 * current value. The index values run from 0 to 30 and repeat freely; declarations without an
 * initializer hold Java's default 0. Within every array the values rise strictly, so any 0x0101
 * entries precede the 0x7F02 ones and an element's position equals the count of smaller values in
 * its array.
 */
package app.resources;

/**
 * Resource IDs of styleable attributes.
 */
public abstract class StyleableIds {
  
  /**
   * Declaration order says nothing about value: index001 is 3, index002 is 22 and index003 is 11.
   */
  public static int index001 = 3;
  public static int index002 = 22;
  public static int index003 = 11;
  public static int index004 = 15;
  public static int index005 = 4;
  public static int index006 = 12;
  public static int index007 = 16;
  public static int index008 = 5;
  public static int index009 = 1;
  public static int index010 = 13;
  public static int index011 = 17;
  /**
   * index012 repeats index008's value 5; the two fields are independent, so reassigning one leaves
   * the other at 5.
   */
  public static int index012 = 5;
  public static int index013 = 14;
  public static int index014 = 18;
  public static int index015 = 7;
  public static int index016 = 15;
  public static int index017 = 19;
  public static int index018 = 8;
  public static int index019 = 16;
  public static int index020 = 20;
  /**
   * No initializer, so index021 is 0 once the class is initialized, as are index024, index029 and
   * the other bare declarations below.
   */
  public static int index021;
  public static int index022 = 21;
  public static int index023 = 1;
  public static int index024;
  public static int index025 = 22;
  public static int index026 = 2;
  public static int index027 = 2;
  public static int index028 = 23;
  public static int index029;
  public static int index030 = 3;
  public static int index031 = 3;
  public static int index032 = 24;
  public static int index033 = 1;
  public static int index034 = 4;
  public static int index035 = 4;
  public static int index036 = 25;
  public static int index037 = 2;
  public static int index038 = 5;
  public static int index039;
  public static int index040 = 26;
  public static int index041 = 3;
  public static int index042 = 6;
  public static int index043 = 1;
  /**
   * The value 27 is skipped here, between index040 = 26 and index044 = 28; it appears only at
   * index173.
   */
  public static int index044 = 28;
  public static int index045 = 7;
  public static int index046;
  public static int index047 = 2;
  public static int index048 = 29;
  public static int index049 = 8;
  public static int index050 = 1;
  public static int index051 = 3;
  /**
   * 30, the largest value here, addresses an element only in an array of at least 31 entries, such
   * as attrs46, whose last element sits at position 30.
   */
  public static int index052 = 30;
  public static int index053;
  public static int index054 = 2;
  public static int index055 = 4;
  public static int index056 = 1;
  public static int index057;
  public static int index058 = 3;
  public static int index059 = 5;
  public static int index060 = 3;
  public static int index061 = 2;
  public static int index062 = 3;
  public static int index063 = 4;
  public static int index064 = 6;
  public static int index065 = 4;
  public static int index066 = 3;
  public static int index067 = 5;
  public static int index068 = 7;
  public static int index069 = 6;
  public static int index070 = 4;
  public static int index071;
  public static int index072 = 6;
  public static int index073 = 8;
  public static int index074 = 7;
  public static int index075 = 5;
  public static int index076 = 1;
  public static int index077 = 7;
  public static int index078 = 9;
  public static int index079 = 6;
  public static int index080 = 8;
  public static int index081 = 10;
  public static int index082;
  public static int index083 = 9;
  public static int index084 = 11;
  public static int index085 = 1;
  public static int index086 = 1;
  public static int index087;
  public static int index088 = 10;
  public static int index089 = 12;
  public static int index090 = 2;
  public static int index091 = 2;
  public static int index092 = 1;
  public static int index093 = 11;
  public static int index094 = 13;
  public static int index095 = 3;
  public static int index096 = 2;
  public static int index097 = 12;
  public static int index098;
  public static int index099 = 4;
  public static int index100 = 3;
  public static int index101 = 13;
  public static int index102;
  public static int index103 = 1;
  public static int index104 = 5;
  public static int index105 = 4;
  public static int index106 = 15;
  public static int index107 = 1;
  public static int index108 = 2;
  public static int index109;
  public static int index110 = 6;
  public static int index111 = 5;
  public static int index112 = 16;
  public static int index113 = 2;
  public static int index114 = 1;
  public static int index115 = 7;
  public static int index116 = 17;
  public static int index117 = 3;
  public static int index118 = 2;
  public static int index119 = 8;
  public static int index120;
  public static int index121 = 18;
  public static int index122 = 10;
  public static int index123 = 3;
  public static int index124 = 9;
  public static int index125 = 1;
  public static int index126 = 19;
  public static int index127 = 11;
  public static int index128 = 7;
  public static int index129 = 10;
  public static int index130 = 2;
  public static int index131 = 20;
  public static int index132 = 12;
  public static int index133 = 9;
  public static int index134 = 11;
  public static int index135 = 3;
  public static int index136 = 21;
  public static int index137 = 13;
  public static int index138 = 10;
  public static int index139 = 12;
  public static int index140 = 4;
  public static int index141 = 22;
  public static int index142 = 14;
  public static int index143 = 13;
  public static int index144 = 15;
  public static int index145 = 5;
  public static int index146 = 23;
  /**
   * index147 and index148 both hold 15, as do index004, index016, index106, index144 and index188,
   * so a lookup by value alone cannot tell them apart.
   */
  public static int index147 = 15;
  public static int index148 = 15;
  public static int index149 = 16;
  public static int index150 = 6;
  public static int index151 = 26;
  public static int index152 = 17;
  public static int index153 = 7;
  /**
   * Like index158 below, index154 has no initializer and reads as 0.
   */
  public static int index154;
  public static int index155 = 20;
  public static int index156 = 16;
  public static int index157 = 8;
  public static int index158;
  public static int index159 = 1;
  public static int index160 = 22;
  public static int index161 = 26;
  public static int index162 = 9;
  public static int index163 = 1;
  public static int index164 = 2;
  public static int index165 = 25;
  public static int index166 = 10;
  public static int index167 = 3;
  public static int index168 = 26;
  public static int index169;
  public static int index170 = 11;
  public static int index171;
  public static int index172 = 4;
  public static int index173 = 27;
  public static int index174 = 12;
  public static int index175 = 1;
  public static int index176 = 5;
  public static int index177 = 28;
  public static int index178;
  public static int index179 = 13;
  public static int index180 = 2;
  public static int index181 = 6;
  public static int index182 = 1;
  public static int index183 = 14;
  public static int index184 = 3;
  public static int index185 = 7;
  public static int index186;
  public static int index187 = 2;
  public static int index188 = 15;
  public static int index189 = 4;
  public static int index190 = 8;
  public static int index191 = 3;
  public static int index192 = 16;
  public static int index193 = 5;
  public static int index194 = 9;
  public static int index195;
  public static int index196 = 4;
  public static int index197 = 17;
  public static int index198 = 6;
  public static int index199 = 10;
  public static int index200 = 18;
  public static int index201 = 7;
  public static int index202 = 11;
  public static int index203 = 19;
  public static int index204 = 8;
  public static int index205 = 12;
  public static int index206;
  public static int index207 = 20;
  public static int index208 = 9;
  public static int index209 = 13;
  public static int index210 = 2;
  public static int index211 = 21;
  public static int index212 = 10;
  public static int index213 = 14;
  /**
   * 17 entries: 14 with the 0x0101 prefix, then three 0x7F02 values, so attrs01[14] is 0x7F02006B.
   */
  public static int[] attrs01 = { 
      0x0101006a, 0x01010074, 0x010100fb, 0x010100fc, 
      0x010100fd, 0x010100fe, 0x010100ff, 0x01010100, 
      0x01010101, 0x0101012b, 0x01010226, 0x01010231, 
      0x01010335, 0x010103f7, 0x7F02006B, 0x7F02006C, 
      0x7F0200A6
    };
  /**
   * 29 entries, all 0x7F02, so valid positions run 0 to 28, from 0x7F020031 to 0x7F02011A.
   */
  public static int[] attrs02 = { 
      0x7F020031, 0x7F020032, 0x7F020033, 0x7F02005A, 
      0x7F02005B, 0x7F02005C, 0x7F02005D, 0x7F02005E, 
      0x7F02005F, 0x7F020061, 0x7F020066, 0x7F020067, 
      0x7F02007A, 0x7F02008B, 0x7F02008C, 0x7F02008D, 
      0x7F02008E, 0x7F020090, 0x7F020096, 0x7F02009A, 
      0x7F0200AF, 0x7F0200B7, 0x7F0200C4, 0x7F0200C8, 
      0x7F0200C9, 0x7F0200F1, 0x7F0200F4, 0x7F020111, 
      0x7F02011A
    };
  /**
   * One entry, so only position 0 exists; any other index throws ArrayIndexOutOfBoundsException.
   */
  public static int[] attrs03 = { 
      0x010100b3
    };
  /**
   * One entry; its value 0x0101013f recurs in attrs37 and attrs47.
   */
  public static int[] attrs04 = { 
      0x0101013f
    };
  /**
   * Length 0: every index, 0 included, throws ArrayIndexOutOfBoundsException, and a loop over it
   * runs zero times.
   */
  public static int[] attrs05 = { 
    };
  /**
   * Six entries; all but 0x7F02004A also appear in attrs02, yet the arrays are separate objects,
   * so editing one leaves the other unchanged.
   */
  public static int[] attrs06 = { 
      0x7F020031, 0x7F020032, 0x7F02004A, 0x7F02008B, 
      0x7F0200F4, 0x7F02011A
    };
  /**
   * Two entries: 0x7F02007B at position 0 and 0x7F020098 at position 1.
   */
  public static int[] attrs07 = { 
      0x7F02007B, 0x7F020098
    };
  /**
   * Ten entries; only the first has the 0x0101 prefix, so positions 1 to 9 hold 0x7F02 values.
   */
  public static int[] attrs08 = { 
      0x010100f2, 0x7F020040, 0x7F020041, 0x7F02008F, 
      0x7F0200A3, 0x7F0200A4, 0x7F0200B4, 0x7F0200CA, 
      0x7F0200E6, 0x7F0200E7
    };
  /**
   * Same six values in the same order as attrs42 but a distinct array, so attrs09 == attrs42 is
   * false while Arrays.equals(attrs09, attrs42) is true.
   */
  public static int[] attrs09 = { 
      0x0101011c, 0x01010194, 0x01010195, 0x01010196, 
      0x0101030c, 0x0101030d
    };
  /**
   * 0x01010199 sits at position 1 here, at position 0 in attrs11 and is the sole entry of attrs43,
   * so one value's position differs by array.
   */
  public static int[] attrs10 = { 
      0x010100d0, 0x01010199
    };
  /**
   * Four entries, all 0x0101; the last three run consecutively from 0x01010449 to 0x0101044b.
   */
  public static int[] attrs11 = { 
      0x01010199, 0x01010449, 0x0101044a, 0x0101044b
    };
  /**
   * Four entries: one 0x0101 value at position 0, then three 0x7F02 values.
   */
  public static int[] attrs12 = { 
      0x01010119, 0x7F0200ED, 0x7F02010F, 0x7F020110
    };
  /**
   * Nine entries: five 0x0101 values at positions 0 to 4, then four 0x7F02 values at 5 to 8.
   */
  public static int[] attrs13 = { 
      0x01010142, 0x01010143, 0x0101044c, 0x01010471, 
      0x01010472, 0x7F02010C, 0x7F02010D, 0x7F02010E, 
      0x7F020124
    };
  /**
   * Seven entries, all 0x0101; its first, 0x01010034, also opens attrs15.
   */
  public static int[] attrs14 = { 
      0x01010034, 0x0101016d, 0x0101016e, 0x0101016f, 
      0x01010170, 0x01010392, 0x01010393
    };
  /**
   * 19 entries: 0x01010034 at position 0, then 18 0x7F02 values, which include all four 0x7F02
   * values of attrs45.
   */
  public static int[] attrs15 = { 
      0x01010034, 0x7F02002C, 0x7F02002D, 0x7F02002E, 
      0x7F02002F, 0x7F020030, 0x7F02006D, 0x7F02006E, 
      0x7F02006F, 0x7F020070, 0x7F020072, 0x7F020073, 
      0x7F02007C, 0x7F02007E, 0x7F020086, 0x7F02009B, 
      0x7F02009D, 0x7F0200FB, 0x7F020106
    };
  /**
   * The largest array, 149 entries: 13 with the 0x0101 prefix, then 136 0x7F02 values; those start
   * with 0x7F020000 to 0x7F02000C without gaps, so attrs16[13] is 0x7F020000.
   */
  public static int[] attrs16 = { 
      0x01010033, 0x01010057, 0x01010064, 0x01010065, 
      0x01010077, 0x01010078, 0x01010079, 0x0101007a, 
      0x010100ae, 0x0101020f, 0x01010287, 0x01010288, 
      0x01010289, 0x7F020000, 0x7F020001, 0x7F020002, 
      0x7F020003, 0x7F020004, 0x7F020005, 0x7F020006, 
      0x7F020007, 0x7F020008, 0x7F020009, 0x7F02000A, 
      0x7F02000B, 0x7F02000C, 0x7F02000E, 0x7F02000F, 
      0x7F020010, 0x7F020011, 0x7F020012, 0x7F020013, 
      0x7F020014, 0x7F020015, 0x7F020016, 0x7F020017, 
      0x7F020018, 0x7F020019, 0x7F02001A, 0x7F02001B, 
      0x7F02001C, 0x7F02001D, 0x7F02001E, 0x7F020021, 
      0x7F020022, 0x7F020023, 0x7F020024, 0x7F020025, 
      0x7F02002B, 0x7F020037, 0x7F020038, 0x7F020039, 
      0x7F02003A, 0x7F02003B, 0x7F02003C, 0x7F02003E, 
      0x7F020042, 0x7F020043, 0x7F020047, 0x7F020048, 
      0x7F02004E, 0x7F02004F, 0x7F020050, 0x7F020051, 
      0x7F020052, 0x7F020053, 0x7F020054, 0x7F020055, 
      0x7F020056, 0x7F020057, 0x7F020060, 0x7F020063, 
      0x7F020064, 0x7F020065, 0x7F020068, 0x7F02006A, 
      0x7F020075, 0x7F020076, 0x7F020077, 0x7F020078, 
      0x7F020079, 0x7F02008A, 0x7F02008D, 0x7F020094, 
      0x7F020095, 0x7F02009E, 0x7F02009F, 0x7F0200A0, 
      0x7F0200A1, 0x7F0200A2, 0x7F0200A5, 0x7F0200A7, 
      0x7F0200A8, 0x7F0200A9, 0x7F0200AA, 0x7F0200AB, 
      0x7F0200AC, 0x7F0200AD, 0x7F0200AE, 0x7F0200BE, 
      0x7F0200BF, 0x7F0200C0, 0x7F0200C3, 0x7F0200C5, 
      0x7F0200C7, 0x7F0200CB, 0x7F0200CE, 0x7F0200CF, 
      0x7F0200D0, 0x7F0200D1, 0x7F0200D2, 0x7F0200D3, 
      0x7F0200D6, 0x7F0200D7, 0x7F0200D8, 0x7F0200D9, 
      0x7F0200DA, 0x7F0200DB, 0x7F0200DC, 0x7F0200DD, 
      0x7F0200E9, 0x7F0200EB, 0x7F0200F6, 0x7F0200F9, 
      0x7F0200FC, 0x7F0200FD, 0x7F0200FE, 0x7F0200FF, 
      0x7F020100, 0x7F020101, 0x7F020102, 0x7F020103, 
      0x7F020104, 0x7F020105, 0x7F02011B, 0x7F02011C, 
      0x7F02011D, 0x7F02011E, 0x7F020125, 0x7F020127, 
      0x7F020128, 0x7F020129, 0x7F02012A, 0x7F02012B, 
      0x7F02012C, 0x7F02012D, 0x7F02012E, 0x7F02012F, 
      0x7F020130
    };
  /**
   * One entry, so attrs17.length is 1.
   */
  public static int[] attrs17 = { 
      0x7F020026
    };
  /**
   * Five entries: four 0x0101 values, then 0x7F020046 at position 4.
   */
  public static int[] attrs18 = { 
      0x01010106, 0x01010108, 0x010104a7, 0x010104a8, 
      0x7F020046
    };
  /**
   * Three entries; 0x010101a5 at position 0 also sits at position 0 of attrs25.
   */
  public static int[] attrs19 = { 
      0x010101a5, 0x0101031f, 0x7F020027
    };
  /**
   * Four entries: 0x01010107, then three 0x7F02 values.
   */
  public static int[] attrs20 = { 
      0x01010107, 0x7F02003D, 0x7F020044, 0x7F020045
    };
  /**
   * Eight entries, all with the 0x7F02 prefix.
   */
  public static int[] attrs21 = { 
      0x7F020029, 0x7F02002A, 0x7F020036, 0x7F02004D, 
      0x7F020071, 0x7F020088, 0x7F0200E8, 0x7F020108
    };
  /**
   * Six consecutive values, so attrs22[i] equals 0x7F02007F + i for i from 0 to 5.
   */
  public static int[] attrs22 = { 
      0x7F02007F, 0x7F020080, 0x7F020081, 0x7F020082, 
      0x7F020083, 0x7F020084
    };
  /**
   * Ten entries, five of each prefix, so position 5 holds 0x7F02007D.
   */
  public static int[] attrs23 = { 
      0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 
      0x01010570, 0x7F02007D, 0x7F020085, 0x7F020086, 
      0x7F020087, 0x7F020123
    };
  /**
   * Twelve entries, all 0x0101; the last four run consecutively from 0x01010510 to 0x01010513.
   */
  public static int[] attrs24 = { 
      0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 
      0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 
      0x01010510, 0x01010511, 0x01010512, 0x01010513
    };
  public static int[] attrs25 = { 
      0x010101a5, 0x01010514
    };
  /**
   * Six entries; after 0x010100af come five consecutive values, 0x01010114 to 0x01010118.
   */
  public static int[] attrs26 = { 
      0x010100af, 0x01010114, 0x01010115, 0x01010116, 
      0x01010117, 0x01010118
    };
  public static int[] attrs27 = { 
      0x7F020097
    };
  /**
   * Nine entries: five 0x0101 values, then four 0x7F02 values from position 5.
   */
  public static int[] attrs28 = { 
      0x010100af, 0x010100c4, 0x01010126, 0x01010127, 
      0x01010128, 0x7F020067, 0x7F020069, 0x7F0200B2, 
      0x7F0200E4
    };
  /**
   * Four entries, starting with 0x010100b3, the sole value of attrs03.
   */
  public static int[] attrs29 = { 
      0x010100b3, 0x010100f4, 0x010100f5, 0x01010181
    };
  public static int[] attrs30 = { 
      0x010102ac, 0x010102ad
    };
  /**
   * Seven entries, all with the 0x0101 prefix.
   */
  public static int[] attrs31 = { 
      0x010100b2, 0x01010129, 0x0101012a, 0x0101022e, 
      0x0101022f, 0x010102c2, 0x010102c3
    };
  /**
   * Six entries, all 0x0101; five of them, 0x0101000e, 0x010100d0, 0x01010194, 0x010101de and
   * 0x010101df, also appear in attrs33.
   */
  public static int[] attrs32 = { 
      0x0101000e, 0x010100d0, 0x01010194, 0x010101de, 
      0x010101df, 0x010101e0
    };
  /**
   * 23 entries: thirteen 0x0101 values, then ten 0x7F02 values, so attrs33[13] is 0x7F02000D.
   */
  public static int[] attrs33 = { 
      0x01010002, 0x0101000e, 0x010100d0, 0x01010106, 
      0x01010194, 0x010101de, 0x010101df, 0x010101e1, 
      0x010101e2, 0x010101e3, 0x010101e4, 0x010101e5, 
      0x0101026f, 0x7F02000D, 0x7F02001F, 0x7F020020, 
      0x7F020028, 0x7F020059, 0x7F020091, 0x7F020092, 
      0x7F0200B8, 0x7F0200E3, 0x7F02011F
    };
  /**
   * Nine entries: seven 0x0101 values, then 0x7F0200C6 and 0x7F0200EF at positions 7 and 8.
   */
  public static int[] attrs34 = { 
      0x010100ae, 0x0101012c, 0x0101012d, 0x0101012e, 
      0x0101012f, 0x01010130, 0x01010131, 0x7F0200C6, 
      0x7F0200EF
    };
  public static int[] attrs35 = { 
      0x01010176, 0x010102c9, 0x7F0200B9, 0x7F0200C1, 
      0x7F0200C2
    };
  public static int[] attrs36 = { 
      0x7F0200EE
    };
  /**
   * 27 entries: 26 with the 0x0101 prefix, so the lone 0x7F0200B3 sits at position 26.
   */
  public static int[] attrs37 = { 
      0x0101011f, 0x01010120, 0x01010136, 0x01010137, 
      0x01010138, 0x01010139, 0x0101013a, 0x0101013b, 
      0x0101013c, 0x0101013d, 0x0101013e, 0x0101013f, 
      0x01010140, 0x01010141, 0x0101031a, 0x010103ce, 
      0x01010463, 0x01010464, 0x01010465, 0x01010466, 
      0x01010467, 0x01010468, 0x01010469, 0x0101046a, 
      0x0101046b, 0x0101046c, 0x7F0200B3
    };
  public static int[] attrs38 = { 
      0x7F0200BA, 0x7F0200BD
    };
  /**
   * 17 entries: four 0x0101 values, then thirteen 0x7F02 values from position 4.
   */
  public static int[] attrs39 = { 
      0x010100da, 0x0101011f, 0x01010220, 0x01010264, 
      0x7F020049, 0x7F020058, 0x7F020062, 0x7F020089, 
      0x7F020093, 0x7F02009C, 0x7F0200CC, 0x7F0200CD, 
      0x7F0200D4, 0x7F0200D5, 0x7F0200F0, 0x7F0200F5, 
      0x7F020126
    };
  /**
   * Four entries; 0x7F0200E0 is absent, so the values are not one consecutive run.
   */
  public static int[] attrs40 = { 
      0x7F0200DE, 0x7F0200DF, 0x7F0200E1, 0x7F0200E2
    };
  public static int[] attrs41 = { 
      0x010100b2, 0x01010176, 0x0101017b, 0x01010262, 
      0x7F0200C4, 0x7F0200EA
    };
  /**
   * Matches attrs09 element for element, though it is a separate array.
   */
  public static int[] attrs42 = { 
      0x0101011c, 0x01010194, 0x01010195, 0x01010196, 
      0x0101030c, 0x0101030d
    };
  public static int[] attrs43 = { 
      0x01010199
    };
  /**
   * 14 entries: three 0x0101 values, then eleven 0x7F02 values from position 3.
   */
  public static int[] attrs44 = { 
      0x01010124, 0x01010125, 0x01010142, 0x7F0200E5, 
      0x7F0200EC, 0x7F0200F7, 0x7F0200F8, 0x7F0200FA, 
      0x7F020109, 0x7F02010A, 0x7F02010B, 0x7F020120, 
      0x7F020121, 0x7F020122
    };
  /**
   * 16 entries: twelve 0x0101 values, then four 0x7F02 values at positions 12 to 15.
   */
  public static int[] attrs45 = { 
      0x01010095, 0x01010096, 0x01010097, 0x01010098, 
      0x0101009a, 0x0101009b, 0x01010161, 0x01010162, 
      0x01010163, 0x01010164, 0x010103ac, 0x01010585, 
      0x7F02007E, 0x7F020086, 0x7F0200FB, 0x7F020106
    };
  /**
   * 31 entries: two 0x0101 values, then 29 0x7F02 values, so the last position is 30.
   */
  public static int[] attrs46 = { 
      0x010100af, 0x01010140, 0x7F020031, 0x7F02003F, 
      0x7F02004B, 0x7F02004C, 0x7F02005A, 0x7F02005B, 
      0x7F02005C, 0x7F02005D, 0x7F02005E, 0x7F02005F, 
      0x7F0200AF, 0x7F0200B0, 0x7F0200B1, 0x7F0200B5, 
      0x7F0200B6, 0x7F0200C4, 0x7F0200F1, 0x7F0200F2, 
      0x7F0200F3, 0x7F020111, 0x7F020112, 0x7F020113, 
      0x7F020114, 0x7F020115, 0x7F020116, 0x7F020117, 
      0x7F020118, 0x7F020119, 0x7F02011F
    };
  /**
   * Nine entries: six 0x0101 values, starting at 0x01010000, then three 0x7F02 values.
   */
  public static int[] attrs47 = { 
      0x01010000, 0x010100d4, 0x010100da, 0x0101013f, 
      0x01010140, 0x01010273, 0x7F0200BB, 0x7F0200BC, 
      0x7F020107
    };
  public static int[] attrs48 = { 
      0x010100d4, 0x7F020034, 0x7F020035
    };
  /**
   * Three entries, all with the 0x0101 prefix.
   */
  public static int[] attrs49 = { 
      0x010100d0, 0x010100f2, 0x010100f3
    };
}
