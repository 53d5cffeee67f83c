/*
 * Holds the binary layout of a packet protocol as plain integer constants, with no logic of its
 * own. Each `*_size` constant gives a record's length, and the other constants in its group give
 * field positions counted from the start of that record. The `HEADER_*` constants are header
 * values. The static block fills `SIZE` and `TYPE`, both indexed by header; a table entry whose
 * record has a `*_size` constant takes its size from it.
 */
package com.bridator.prototype;

final class Protocol {
  /**
   * In `TPacketCGLogin3` the name runs from 1 to 32, which is 31 bytes, or ID_MAX_NUM + 1. The
   * password runs from 32 to 49, which is 17 bytes, or PASS_MAX_NUM + 1.
   */
  static final int ID_MAX_NUM = 30;
  static final int PASS_MAX_NUM = 16;
  /**
   * These counts line up with the two login-success headers, 6 and 32. Their table sizes, 1905 and
   * 6329, are each larger than 3 × 613 and 10 × 613, the space for that many
   * `TSimplePlayerInformation` records.
   */
  static final int PLAYER_PER_ACCOUNT3 = 3;
  static final int PLAYER_PER_ACCOUNT4 = 10;
  static final int WEAR_BODY = 0;
  static final int WEAR_WEAPON = 4;
  static final int PART_MAIN = 0;
  static final int PART_WEAPON = 1;
  static final int PART_HAIR = 3;
  static final int PART_MAX_NUM = 4;
  static final int WEAR_COSTUME_BODY = 19;
  static final int WEAR_COSTUME_HAIR = 20;
  static final int WEAR_COSTUME_WEAPON = 24;
  static final int WEAR_MAX_NUM = 32;
  static final int BAG_SLOT_COUNT = 225;
  static final int GUILD_NAME_MAX_LEN = 14;
  /**
   * Name fields span 25 bytes, one more than this limit: 2→27 in `TPacketCGCreateCharacter`, 9→34
   * in `TPacketGCMainCharacter`, and 5→30 in `TPacketGCCharacterAdditionalInfo`.
   */
  static final int CHARACTER_NAME_MAX_LEN = 24;
  /**
   * In `TPacketCGLogin3` the hwid field runs from 65 to pin at 321, which is 256 bytes, one more
   * than this length.
   */
  static final int HWID_MAX_LEN = 255;
  /**
   * Within the 3 bytes, window_type takes byte 0 and cell takes bytes 1–2. In `TPacketGCItemSet`
   * the Cell field starts at 1 and vnum at 4, so one `TItemPos` fills exactly those 3 bytes.
   */
  static final int TItemPos_size = 3;
  static final int TItemPos_window_type = 0;
  static final int TItemPos_cell = 1;
  /**
   * These offsets are listed out of order. bType (74) and bSubType (75) come before bSize (77),
   * and alValues at 139 lies well inside the 184-byte record.
   */
  static final int CItemData_TItemTable_size = 184;
  static final int CItemData_TItemTable_dwVnum = 0;
  static final int CItemData_TItemTable_szLocaleName = 41;
  static final int CItemData_TItemTable_bSubType = 75;
  static final int CItemData_TItemTable_bSize = 77;
  static final int CItemData_TItemTable_bType = 74;
  static final int CItemData_TItemTable_alValues = 139;
  static final int CItemData_TItemTable_dwVnumRange = 4;
  /**
   * `TPacketGCSkillLevelNew` is 1591 bytes with skills at offset 1. The remaining 1590 bytes are
   * exactly 265 blocks of 6 bytes each.
   */
  static final int TPlayerSkill_size = 6;
  static final int TPlayerSkill_bMasterType = 0;
  static final int TPlayerSkill_bLevel = 1;
  static final int GUILD_SUBHEADER_GC_GUILD_NAME = 16;
  /**
   * This 613-byte record is embedded at offset 2 of `TPacketGCPlayerCreateSuccess`, giving 2 + 613
   * = 615. That total must equal both `TPacketGCPlayerCreateSuccess_size` and `SIZE[8]`.
   */
  static final int TSimplePlayerInformation_size = 613;
  static final int TSimplePlayerInformation_dwID = 0;
  static final int TSimplePlayerInformation_szName = 4;
  static final int TSimplePlayerInformation_wPort = 64;
  static final int TSimplePlayerInformation_x = 52;
  static final int TSimplePlayerInformation_y = 56;
  static final int TSimplePlayerInformation_byJob = 29;
  static final int TSimplePlayerInformation_byLevel = 30;
  static final int TPacketGCPlayerCreateSuccess_size = 615;
  static final int TPacketGCPlayerCreateSuccess_bAccountCharacterSlot = 1;
  static final int TPacketGCPlayerCreateSuccess_kSimplePlayerInfomation = 2;
  static final int TPacketCGUseSkill_size = 9;
  static final int TPacketCGUseSkill_dwVnum = 1;
  static final int TPacketCGUseSkill_dwTargetVID = 5;
  /**
   * A worked layout: index at 1, a 25-byte name from 2 to 27, job at 27, shape at 29, then four
   * one-byte stats at 30 to 33, which ends the record at 34.
   */
  static final int TPacketCGCreateCharacter_size = 34;
  static final int TPacketCGCreateCharacter_index = 1;
  static final int TPacketCGCreateCharacter_name = 2;
  static final int TPacketCGCreateCharacter_job = 27;
  static final int TPacketCGCreateCharacter_shape = 29;
  static final int TPacketCGCreateCharacter_CON = 30;
  static final int TPacketCGCreateCharacter_INT = 31;
  static final int TPacketCGCreateCharacter_STR = 32;
  static final int TPacketCGCreateCharacter_DEX = 33;
  /**
   * This size, 46, equals `SIZE[19]`.
   */
  static final int TPacketGCCharacterUpdate_size = 46;
  static final int TPacketGCCharacterUpdate_dwVID = 1;
  static final int TPacketGCCharacterUpdate_awPart = 5;
  static final int TPacketGCCharacterUpdate_dwGuildID = 32;
  static final int TPacketGCCharacterUpdate_sAlignment = 37;
  static final int TPacketGCCharacterUpdate_bLevel = 36;
  static final int TPacketGCCharacterUpdate_dwMountVnum = 42;
  /**
   * These are four layouts of the main-character packet, under headers 15, 113, 137 and 138. Each
   * size (47, 48, 73, 77) equals the table entry for its header. Variants 1 and 2 share all listed
   * offsets and differ in length by one byte. In variants 3 and 4, lX/lY move to 59/63 and 63/67.
   */
  static final int TPacketGCMainCharacter_size = 47;
  static final int TPacketGCMainCharacter_dwVID = 1;
  static final int TPacketGCMainCharacter_lX = 34;
  static final int TPacketGCMainCharacter_lY = 38;
  static final int TPacketGCMainCharacter_szName = 9;
  static final int TPacketGCMainCharacter2_EMPIRE_size = 48;
  static final int TPacketGCMainCharacter2_EMPIRE_dwVID = 1;
  static final int TPacketGCMainCharacter2_EMPIRE_lX = 34;
  static final int TPacketGCMainCharacter2_EMPIRE_lY = 38;
  static final int TPacketGCMainCharacter2_EMPIRE_szName = 9;
  static final int TPacketGCMainCharacter3_BGM_size = 73;
  static final int TPacketGCMainCharacter3_BGM_dwVID = 1;
  static final int TPacketGCMainCharacter3_BGM_lX = 59;
  static final int TPacketGCMainCharacter3_BGM_lY = 63;
  static final int TPacketGCMainCharacter3_BGM_szUserName = 9;
  static final int TPacketGCMainCharacter4_BGM_VOL_size = 77;
  static final int TPacketGCMainCharacter4_BGM_VOL_dwVID = 1;
  static final int TPacketGCMainCharacter4_BGM_VOL_lX = 63;
  static final int TPacketGCMainCharacter4_BGM_VOL_lY = 67;
  static final int TPacketGCMainCharacter4_BGM_VOL_szUserName = 9;
  /**
   * This 753-byte size equals `SIZE[16]`.
   */
  static final int TPacketGCPoints_size = 753;
  static final int TPacketGCPoints_points = 1;
  /**
   * Unlike most records here, the first listed field sits at 4 rather than 1. The size, 17, equals
   * `SIZE[17]`.
   */
  static final int TPacketGCPointChange_size = 17;
  static final int TPacketGCPointChange_dwVID = 4;
  static final int TPacketGCPointChange_Type = 8;
  static final int TPacketGCPointChange_value = 13;
  static final int TPacketGCSkillLevelNew_size = 1591;
  static final int TPacketGCSkillLevelNew_skills = 1;
  /**
   * This is the `TPacketGCItemSet` layout without vnum. Every later offset is 4 smaller (count
   * 8→4, alSockets 12→8, aAttr 24→20), and the size drops from 45 to 41, matching `SIZE[25]`.
   */
  static final int TPacketGCItemUpdate_size = 41;
  static final int TPacketGCItemUpdate_Cell = 1;
  static final int TPacketGCItemUpdate_count = 4;
  static final int TPacketGCItemUpdate_alSockets = 8;
  static final int TPacketGCItemUpdate_aAttr = 20;
  static final int TPacketGCItemSet_size = 45;
  static final int TPacketGCItemSet_Cell = 1;
  static final int TPacketGCItemSet_vnum = 4;
  static final int TPacketGCItemSet_count = 8;
  static final int TPacketGCItemSet_alSockets = 12;
  static final int TPacketGCItemSet_aAttr = 24;
  /**
   * Compared with `TPacketGCItemSet`, 9 extra bytes sit between count and alSockets (12→21,
   * 24→33). The size therefore grows from 45 to 54, which is `SIZE[21]`.
   */
  static final int TPacketGCItemSet2_size = 54;
  static final int TPacketGCItemSet2_Cell = 1;
  static final int TPacketGCItemSet2_vnum = 4;
  static final int TPacketGCItemSet2_count = 8;
  static final int TPacketGCItemSet2_alSockets = 21;
  static final int TPacketGCItemSet2_aAttr = 33;
  /**
   * This 92-byte record matches `SIZE[120]`. The shorter `TPacketGCCharacterAdd` below (37 bytes)
   * matches `SIZE[1]`, that is, `HEADER_GC_CHARACTER_ADD`.
   */
  static final int TPacketGCCharacterAdd2_size = 92;
  static final int TPacketGCCharacterAdd2_dwVID = 1;
  static final int TPacketGCCharacterAdd2_bType = 46;
  static final int TPacketGCCharacterAdd2_wRaceNum = 47;
  static final int TPacketGCCharacterAdd2_name = 5;
  static final int TPacketGCCharacterAdd2_x = 34;
  static final int TPacketGCCharacterAdd2_y = 38;
  static final int TPacketGCCharacterAdd2_angle = 30;
  static final int TPacketGCCharacterAdd2_bEmpire = 78;
  static final int TPacketGCCharacterAdd2_dwGuild = 79;
  static final int TPacketGCCharacterAdd2_awPart = 51;
  static final int TPacketGCCharacterAdd2_sAlignment = 83;
  static final int TPacketGCCharacterAdd2_dwMountVnum = 88;
  static final int TPacketGCCharacterAdd_size = 37;
  static final int TPacketGCCharacterAdd_dwVID = 1;
  static final int TPacketGCCharacterAdd_bType = 21;
  static final int TPacketGCCharacterAdd_wRaceNum = 22;
  static final int TPacketGCCharacterAdd_x = 9;
  static final int TPacketGCCharacterAdd_y = 13;
  /**
   * This 64-byte size equals `SIZE[136]`, the entry for `HEADER_GC_CHAR_ADDITIONAL_INFO`.
   */
  static final int TPacketGCCharacterAdditionalInfo_size = 64;
  static final int TPacketGCCharacterAdditionalInfo_dwVID = 1;
  static final int TPacketGCCharacterAdditionalInfo_name = 5;
  static final int TPacketGCCharacterAdditionalInfo_awPart = 30;
  static final int TPacketGCCharacterAdditionalInfo_bEmpire = 46;
  static final int TPacketGCCharacterAdditionalInfo_dwGuildID = 47;
  static final int TPacketGCCharacterAdditionalInfo_dwLevel = 51;
  static final int TPacketGCCharacterAdditionalInfo_sAlignment = 55;
  static final int TPacketGCCharacterAdditionalInfo_bPKMode = 59;
  static final int TPacketGCCharacterAdditionalInfo_dwMountVnum = 60;
  /**
   * Layout traced: name 1→32 (31 bytes), login_key 32→36 (4 bytes), then adwClientKey from 36 to
   * the end at 52 (16 bytes).
   */
  static final int TPacketCGLogin2_size = 52;
  static final int TPacketCGLogin2_name = 1;
  static final int TPacketCGLogin2_login_key = 32;
  static final int TPacketCGLogin2_adwClientKey = 36;
  /**
   * Layout traced: name 1→32, pwd 32→49, adwClientKey 49→65 (16 bytes, as in `TPacketCGLogin2`),
   * hwid 65→321, and pin 321→326.
   */
  static final int TPacketCGLogin3_size = 326;
  static final int TPacketCGLogin3_name = 1;
  static final int TPacketCGLogin3_pwd = 32;
  static final int TPacketCGLogin3_adwClientKey = 49;
  static final int TPacketCGLogin3_hwid = 65;
  static final int TPacketCGLogin3_pin = 321;
  static final int TPacketCGAttack_size = 8;
  static final int TPacketCGAttack_dwVictimVID = 2;
  /**
   * Header values double as indexes into `SIZE` and `TYPE`. Values above 127, such as 255, 253 and
   * 151, come out negative when read as a signed Java byte. They must be masked with 0xFF before
   * indexing, or the lookup throws `ArrayIndexOutOfBoundsException`.
   */
  static final int HEADER_GC_HANDSHAKE = 255;
  static final int HEADER_GC_PHASE = 253;
  static final int HEADER_GC_PING = 44;
  static final int HEADER_GC_CHARACTER_ADD = 1;
  static final int HEADER_GC_CHARACTER_DEL = 2;
  static final int HEADER_GC_CHARACTER_MOVE = 3;
  static final int HEADER_GC_MAIN_CHARACTER = 15;
  static final int HEADER_GC_LOGIN_SUCCESS3 = 6;
  static final int HEADER_GC_LOGIN_SUCCESS4 = 32;
  static final int HEADER_GC_PANAMA_PACK = 151;
  static final int HEADER_GC_AUTH_SUCCESS = 150;
  static final int HEADER_GC_LOGIN_FAILURE = 7;
  static final int HEADER_GC_MAIN_CHARACTER2_EMPIRE = 113;
  static final int HEADER_GC_MAIN_CHARACTER3_BGM = 137;
  static final int HEADER_GC_MAIN_CHARACTER4_BGM_VOL = 138;
  static final int HEADER_GC_CHAR_ADDITIONAL_INFO = 136;
  static final int HEADER_GC_WARP = 65;
  /**
   * Header 115 gets size 5 and type 1 in the same table as the GC headers, so both directions
   * share one lookup.
   */
  static final int HEADER_CG_CHECK_VERSION = 115;
  /**
   * Headers that the code above names no value for, chosen from the size table: each has the size
   * and type of its record there, except LOGIN2, LOGIN3 and ATTACK, whose sizes the table lacked and
   * the static block now adds. Client-to-server records share the table with the server's.
   */
  static final int HEADER_CG_HANDSHAKE = 255;
  static final int HEADER_CG_PONG = 252;
  static final int HEADER_CG_LOGIN2 = 100;
  static final int HEADER_CG_LOGIN3 = 101;
  static final int HEADER_CG_ATTACK = 12;
  static final int HEADER_CG_CREATE_CHARACTER = 4;
  static final int HEADER_CG_CHARACTER_SELECT = 73;
  static final int HEADER_CG_ENTERGAME = 10;
  static final int HEADER_CG_TARGET = 124;
  static final int HEADER_CG_USE_SKILL = 91;
  static final int HEADER_CG_CHAT = 38;
  static final int HEADER_CG_ITEM_USE = 28;
  static final int HEADER_CG_HORSE = 87;
  static final int HEADER_CG_REVIVE = 82;
  static final int HEADER_CG_MOVE = 3;
  static final int HEADER_CG_EMPIRE = 90;
  static final int HEADER_GC_EMPIRE = 90;
  static final int HEADER_GC_CHAT = 4;
  static final int HEADER_GC_CREATE_SUCCESS = 8;
  static final int HEADER_GC_CREATE_FAILURE = 9;
  static final int HEADER_GC_DEAD = 14;
  static final int HEADER_GC_POINTS = 16;
  static final int HEADER_GC_POINT_CHANGE = 17;
  static final int HEADER_GC_CHARACTER_UPDATE = 19;
  static final int HEADER_GC_ITEM_SET = 20;
  static final int HEADER_GC_ITEM_SET2 = 21;
  static final int HEADER_GC_ITEM_UPDATE = 25;
  static final int HEADER_GC_MESSENGER = 74;
  static final int HEADER_GC_GUILD = 75;
  static final int HEADER_GC_SKILL_LEVEL_NEW = 76;
  static final int HEADER_GC_CHARACTER_ADD2 = 120;
  static final int HEADER_GC_TARGET = 127;
  static final int HEADER_GC_NOTICE = 130;
  static final int HEADER_GC_DAMAGE_INFO = 135;
  static final int HEADER_ITEMSHOP = 142;
  /**
   * Item-shop request kinds at offset 5 of a client 0x8e frame; BUY carries the offer index at 6.
   */
  static final int ITEMSHOP_OPEN = 0;
  static final int ITEMSHOP_CLOSE = 1;
  static final int ITEMSHOP_BUY = 2;
  static final int PHASE_HANDSHAKE = 1;
  static final int PHASE_LOGIN = 2;
  static final int PHASE_SELECT = 3;
  static final int PHASE_LOADING = 4;
  static final int PHASE_GAME = 5;
  static final int PHASE_AUTH = 10;
  /**
   * Indexes into the `TPacketGCPoints` int array and values of `TPacketGCPointChange_Type`.
   */
  static final int POINT_LEVEL = 1;
  static final int POINT_EXP = 3;
  static final int POINT_NEXT_EXP = 4;
  static final int POINT_HP = 5;
  static final int POINT_MAX_HP = 6;
  static final int POINT_SP = 7;
  static final int POINT_MAX_SP = 8;
  static final int POINT_ATT_SPEED = 17;
  static final int POINT_MOV_SPEED = 19;
  static final int POINT_CASTING_SPEED = 21;
  /**
   * Move functions of `HEADER_GC_CHARACTER_MOVE`; a skill is 0x80 with the motion in the low bits.
   */
  static final int FUNC_WAIT = 0;
  static final int FUNC_MOVE = 1;
  static final int FUNC_ATTACK = 2;
  static final int FUNC_COMBO = 3;
  static final int FUNC_SKILL = 0x80;
  static final int TPacketGCCharacterMove_size = 24;
  static final int TPacketGCCharacterMove_bFunc = 1;
  static final int TPacketGCCharacterMove_bArg = 2;
  static final int TPacketGCCharacterMove_bRot = 3;
  static final int TPacketGCCharacterMove_dwVID = 4;
  static final int TPacketGCCharacterMove_lX = 8;
  static final int TPacketGCCharacterMove_lY = 12;
  static final int TPacketGCCharacterMove_dwTime = 16;
  static final int TPacketGCCharacterMove_dwDuration = 20;
  // Packet sizes and types, indexed by packet header
  static final int[] SIZE;
  /**
   * The static block only ever stores 0, 1 or 2 here.
   */
  static final int[] TYPE;

  static
  {
    // The length of 256 covers every unsigned byte value. Headers the block never assigns keep
    // Java's default 0 in both arrays. A size of 0 is never stored explicitly, so it only occurs
    // for unlisted headers.
    SIZE = new int[256];
    TYPE = new int[256];
    // Entries are written in pairs, size then type, and are not in header order. Where a `*_size`
    // constant exists, the entry uses it. Those records put their first field at offset 1 or
    // later, so each size counts from offset 0.
    Protocol.SIZE[90] = 2;
    Protocol.TYPE[90] = 0;
    Protocol.SIZE[65] = 15;
    Protocol.TYPE[65] = 0;
    Protocol.SIZE[73] = 2;
    Protocol.TYPE[73] = 0;
    Protocol.SIZE[81] = 6;
    Protocol.TYPE[81] = 1;
    Protocol.SIZE[82] = 1;
    Protocol.TYPE[82] = 0;
    Protocol.SIZE[41] = 10;
    Protocol.TYPE[41] = 0;
    Protocol.SIZE[40] = 3;
    Protocol.TYPE[40] = 1;
    Protocol.SIZE[1] = TPacketGCCharacterAdd_size;
    Protocol.TYPE[1] = 0;
    Protocol.SIZE[136] = TPacketGCCharacterAdditionalInfo_size;
    Protocol.TYPE[136] = 0;
    // Header 120 gets the 92-byte `TPacketGCCharacterAdd2` size.
    Protocol.SIZE[120] = TPacketGCCharacterAdd2_size;
    Protocol.TYPE[120] = 0;
    Protocol.SIZE[19] = TPacketGCCharacterUpdate_size;
    Protocol.TYPE[19] = 0;
    Protocol.SIZE[2] = 5;
    Protocol.TYPE[2] = 0;
    Protocol.SIZE[3] = TPacketGCCharacterMove_size;
    Protocol.TYPE[3] = 0;
    Protocol.SIZE[4] = 9;
    Protocol.TYPE[4] = 1;
    Protocol.SIZE[5] = 3;
    Protocol.TYPE[5] = 1;
    // Headers 6 and 32 are `HEADER_GC_LOGIN_SUCCESS3` and `HEADER_GC_LOGIN_SUCCESS4`.
    Protocol.SIZE[6] = 1905;
    Protocol.TYPE[6] = 0;
    Protocol.SIZE[32] = 6329;
    Protocol.TYPE[32] = 0;
    Protocol.SIZE[7] = 10;
    Protocol.TYPE[7] = 0;
    Protocol.SIZE[8] = TPacketGCPlayerCreateSuccess_size;
    Protocol.TYPE[8] = 0;
    Protocol.SIZE[9] = 2;
    Protocol.TYPE[9] = 0;
    Protocol.SIZE[10] = 1;
    Protocol.TYPE[10] = 0;
    Protocol.SIZE[11] = 1;
    Protocol.TYPE[11] = 0;
    Protocol.SIZE[13] = 5;
    Protocol.TYPE[13] = 0;
    Protocol.SIZE[14] = 5;
    Protocol.TYPE[14] = 0;
    // Headers 15, 113, 137 and 138 here carry the four main-character sizes defined above.
    Protocol.SIZE[15] = TPacketGCMainCharacter_size;
    Protocol.TYPE[15] = 0;
    Protocol.SIZE[113] = TPacketGCMainCharacter2_EMPIRE_size;
    Protocol.TYPE[113] = 0;
    Protocol.SIZE[137] = TPacketGCMainCharacter3_BGM_size;
    Protocol.TYPE[137] = 0;
    Protocol.SIZE[138] = TPacketGCMainCharacter4_BGM_VOL_size;
    Protocol.TYPE[138] = 0;
    Protocol.SIZE[16] = TPacketGCPoints_size;
    Protocol.TYPE[16] = 0;
    Protocol.SIZE[17] = TPacketGCPointChange_size;
    Protocol.TYPE[17] = 0;
    Protocol.SIZE[139] = 9;
    Protocol.TYPE[139] = 0;
    Protocol.SIZE[140] = 9;
    Protocol.TYPE[140] = 0;
    Protocol.SIZE[143] = 7;
    Protocol.TYPE[143] = 0;
    Protocol.SIZE[68] = 2;
    Protocol.TYPE[68] = 0;
    Protocol.SIZE[20] = TPacketGCItemSet_size;
    Protocol.TYPE[20] = 0;
    Protocol.SIZE[21] = TPacketGCItemSet2_size;
    Protocol.TYPE[21] = 0;
    // Type 2 is used only for headers 142, 67 and 214, all with size 6.
    Protocol.SIZE[142] = 6;
    Protocol.TYPE[142] = 2;
    Protocol.SIZE[116] = 6;
    Protocol.TYPE[116] = 1;
    Protocol.SIZE[117] = 10;
    Protocol.TYPE[117] = 1;
    Protocol.SIZE[22] = 16;
    Protocol.TYPE[22] = 0;
    Protocol.SIZE[25] = TPacketGCItemUpdate_size;
    Protocol.TYPE[25] = 0;
    Protocol.SIZE[26] = 26;
    Protocol.TYPE[26] = 0;
    Protocol.SIZE[27] = 5;
    Protocol.TYPE[27] = 0;
    Protocol.SIZE[31] = 30;
    Protocol.TYPE[31] = 0;
    Protocol.SIZE[28] = 4;
    Protocol.TYPE[28] = 0;
    Protocol.SIZE[29] = 2;
    Protocol.TYPE[29] = 0;
    Protocol.SIZE[30] = 3;
    Protocol.TYPE[30] = 0;
    Protocol.SIZE[34] = 29;
    Protocol.TYPE[34] = 0;
    Protocol.SIZE[43] = 6;
    Protocol.TYPE[43] = 0;
    Protocol.SIZE[36] = 11;
    Protocol.TYPE[36] = 0;
    Protocol.SIZE[38] = 4;
    Protocol.TYPE[38] = 1;
    Protocol.SIZE[39] = 38;
    Protocol.TYPE[39] = 0;
    Protocol.SIZE[42] = 54;
    Protocol.TYPE[42] = 0;
    Protocol.SIZE[44] = 1;
    Protocol.TYPE[44] = 0;
    Protocol.SIZE[45] = 6;
    Protocol.TYPE[45] = 1;
    Protocol.SIZE[46] = 74;
    Protocol.TYPE[46] = 0;
    Protocol.SIZE[63] = 9;
    Protocol.TYPE[63] = 1;
    Protocol.SIZE[61] = 18;
    Protocol.TYPE[61] = 0;
    Protocol.SIZE[18] = 7;
    Protocol.TYPE[18] = 0;
    // Header 255 is `HEADER_GC_HANDSHAKE`. Header 253, `HEADER_GC_PHASE`, is set further down.
    Protocol.SIZE[255] = 13;
    Protocol.TYPE[255] = 0;
    Protocol.SIZE[252] = 1;
    Protocol.TYPE[252] = 0;
    Protocol.SIZE[254] = 7;
    Protocol.TYPE[254] = 0;
    Protocol.SIZE[62] = 9;
    Protocol.TYPE[62] = 0;
    Protocol.SIZE[70] = 10;
    Protocol.TYPE[70] = 0;
    Protocol.SIZE[69] = 17;
    Protocol.TYPE[69] = 0;
    Protocol.SIZE[71] = 17;
    Protocol.TYPE[71] = 0;
    Protocol.SIZE[156] = 17;
    Protocol.TYPE[156] = 0;
    Protocol.SIZE[157] = 5;
    Protocol.TYPE[157] = 0;
    Protocol.SIZE[253] = 2;
    Protocol.TYPE[253] = 0;
    Protocol.SIZE[72] = 266;
    Protocol.TYPE[72] = 0;
    Protocol.SIZE[76] = TPacketGCSkillLevelNew_size;
    Protocol.TYPE[76] = 0;
    Protocol.SIZE[74] = 4;
    Protocol.TYPE[74] = 1;
    Protocol.SIZE[75] = 4;
    Protocol.TYPE[75] = 1;
    Protocol.SIZE[77] = 5;
    Protocol.TYPE[77] = 0;
    Protocol.SIZE[78] = 30;
    Protocol.TYPE[78] = 0;
    Protocol.SIZE[79] = 29;
    Protocol.TYPE[79] = 0;
    Protocol.SIZE[80] = 5;
    Protocol.TYPE[80] = 0;
    Protocol.SIZE[91] = TPacketCGUseSkill_size;
    Protocol.TYPE[91] = 0;
    Protocol.SIZE[92] = 9;
    Protocol.TYPE[92] = 0;
    Protocol.SIZE[83] = 2;
    Protocol.TYPE[83] = 0;
    Protocol.SIZE[85] = 45;
    Protocol.TYPE[85] = 0;
    Protocol.SIZE[86] = 2;
    Protocol.TYPE[86] = 0;
    Protocol.SIZE[87] = 1;
    Protocol.TYPE[87] = 0;
    Protocol.SIZE[88] = 2;
    Protocol.TYPE[88] = 0;
    Protocol.SIZE[84] = 5;
    Protocol.TYPE[84] = 0;
    Protocol.SIZE[89] = 7;
    Protocol.TYPE[89] = 0;
    Protocol.SIZE[155] = 4;
    Protocol.TYPE[155] = 1;
    Protocol.SIZE[110] = 4;
    Protocol.TYPE[110] = 1;
    Protocol.SIZE[106] = 5;
    Protocol.TYPE[106] = 0;
    Protocol.SIZE[111] = 6;
    Protocol.TYPE[111] = 0;
    Protocol.SIZE[112] = 2;
    Protocol.TYPE[112] = 0;
    Protocol.SIZE[95] = 59;
    Protocol.TYPE[95] = 0;
    Protocol.SIZE[119] = 60;
    Protocol.TYPE[119] = 0;
    Protocol.SIZE[114] = 6;
    Protocol.TYPE[114] = 0;
    // Header 115 is `HEADER_CG_CHECK_VERSION`.
    Protocol.SIZE[115] = 5;
    Protocol.TYPE[115] = 1;
    Protocol.SIZE[107] = 30;
    Protocol.TYPE[107] = 0;
    Protocol.SIZE[118] = 5;
    Protocol.TYPE[118] = 0;
    Protocol.SIZE[150] = 6;
    Protocol.TYPE[150] = 0;
    Protocol.SIZE[121] = 2;
    Protocol.TYPE[121] = 0;
    Protocol.SIZE[141] = 42;
    Protocol.TYPE[141] = 0;
    Protocol.SIZE[161] = 9;
    Protocol.TYPE[161] = 0;
    Protocol.SIZE[99] = 1317;
    Protocol.TYPE[99] = 0;
    Protocol.SIZE[130] = 3;
    Protocol.TYPE[130] = 1;
    Protocol.SIZE[123] = 13;
    Protocol.TYPE[123] = 0;
    Protocol.SIZE[124] = 5;
    Protocol.TYPE[124] = 0;
    Protocol.SIZE[125] = 43;
    Protocol.TYPE[125] = 0;
    Protocol.SIZE[126] = 26;
    Protocol.TYPE[126] = 0;
    Protocol.SIZE[127] = 6;
    Protocol.TYPE[127] = 0;
    Protocol.SIZE[122] = 2;
    Protocol.TYPE[122] = 0;
    Protocol.SIZE[128] = 45;
    Protocol.TYPE[128] = 0;
    Protocol.SIZE[129] = 2;
    Protocol.TYPE[129] = 0;
    Protocol.SIZE[131] = 27;
    Protocol.TYPE[131] = 0;
    Protocol.SIZE[132] = 2;
    Protocol.TYPE[132] = 0;
    Protocol.SIZE[134] = 10;
    Protocol.TYPE[134] = 0;
    Protocol.SIZE[135] = 10;
    Protocol.TYPE[135] = 0;
    Protocol.SIZE[152] = 11;
    Protocol.TYPE[152] = 1;
    Protocol.SIZE[153] = 11;
    Protocol.TYPE[153] = 1;
    Protocol.SIZE[208] = 133;
    Protocol.TYPE[208] = 0;
    Protocol.SIZE[209] = 5;
    Protocol.TYPE[209] = 0;
    Protocol.SIZE[67] = 6;
    Protocol.TYPE[67] = 2;
    Protocol.SIZE[66] = 50;
    Protocol.TYPE[66] = 0;
    Protocol.SIZE[214] = 6;
    Protocol.TYPE[214] = 2;
    // Headers 150, 255, 253, 44 and 7 are written again with the same sizes as above, so these
    // lines leave the table unchanged. Their `TYPE` entries are not touched.
    Protocol.SIZE[150] = 6;
    // Header 151, `HEADER_GC_PANAMA_PACK`, is sized only here. `TYPE[151]` is never written, so it
    // stays at the default 0.
    Protocol.SIZE[151] = 289;
    Protocol.SIZE[255] = 13;
    Protocol.SIZE[253] = 2;
    Protocol.SIZE[44] = 1;
    Protocol.SIZE[7] = 10;
    // The login and attack records above, which the table had no entry for.
    Protocol.SIZE[100] = TPacketCGLogin2_size;
    Protocol.TYPE[100] = 0;
    Protocol.SIZE[101] = TPacketCGLogin3_size;
    Protocol.TYPE[101] = 0;
    Protocol.SIZE[12] = TPacketCGAttack_size;
    Protocol.TYPE[12] = 0;
  }
}
