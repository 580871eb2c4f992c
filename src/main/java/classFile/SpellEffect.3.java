package classFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpellEffect {

	private GameMode Gm;
	private boolean SpellMode = false;
	private boolean NotSpellCancel;
	
    private int CastKind;       // 0=PC, 1=MONSTER
	private int CastChar;       // Caster number
	private int Kind;
	private int Lv;

    private int[] SelAry;
	private int LocationView;
	private int[] SpellCancelPc;
    private int[] LocationNow;  // current location [0] floor, [1] x, [2] y
    private int[] SpellData;

	private int[][] SpellCancelMonster;

	
	
    /* Space attribute check
	 * Return true if the space has the "b" attribute
	 */
    private boolean spaceTeleportCheck(int dNumber, int floor, int loc) {
    	boolean flag = false;
    	
    	// The space value is split on "<>" and only its first part is read, as a comma list of
    	// attribute tokens. The token must equal "b" exactly; a longer token that merely contains
    	// b does not count.
    	String[] result = Gm.DUNGEON.getValueStr("space", dNumber, floor, loc).split("<>"); 
		List<String> attr = Arrays.asList(result[0].split(","));
		
		if (attr.contains("b")) {
			flag = true;
		}
				
    	return flag;
    }

    
	/* PC selection based on spell effects
	 * Returns the range of party member indices [start, end)
	 */
	private int[] getPcTarget(int target, int pcCastTarget, int str) {
		int[] tmp = new int[2]; // [0] start, [1] end
		int pcLong = Gm.PARTY[str].getMemberNum();
		
		if (CastKind != 1) { // caster PC
			
            if (target == 9) { // caster itself
				tmp[0] = Gm.PARTY[str].getMemberForPc(CastChar);
				tmp[1] = tmp[0] + 1;
				
			} else if (target == 3) { // group
				tmp[0] = 0;
				tmp[1] = pcLong;
				
			} else if (target == 1 && pcCastTarget > -1 && pcCastTarget < pcLong) {
				tmp[0] = pcCastTarget;
				tmp[1] = pcCastTarget + 1;
				
			} else {
                // random member
				tmp[0] = Gm.dice(1, pcLong) - 1;
				tmp[1] = tmp[0] + 1;

			}
			
		} else { // Monster spell
			
			if (target == 6 || target == 7) { // group spell
				if (Gm.GROUP_SPELL_OF_MONSTER_AIMS_AT_ALL == true) {
					// All spells are aimed at all
					tmp[0] = 0;
					tmp[1] = pcLong;

				} else {
					// If you have more members than the number of people in the front row, set the front row
					if (pcLong > Gm.FRONT_RANK_NUM) {
						boolean flagFront = false;
						boolean flagBack = false;
						
						for (int i = 0; i < Gm.FRONT_RANK_NUM; i++) {
							// A state below 4 counts as a member who can still be targeted.
							if (Gm.PC[Gm.PARTY[str].getMember(i)].getValue("state") < 4) {
								flagFront = true;
								break;
							}
						}
						
						for (int i = Gm.FRONT_RANK_NUM; i < pcLong; i++) {
							if (Gm.PC[Gm.PARTY[str].getMember(i)].getValue("state") < 4) {
								flagBack = true;
								break;
							}
						}
						
						
						if (flagFront == true && flagBack == true) {
							// When both rows are alive, it is 50%
							int i = Gm.dice(1, 100);
							
							if (i <= 50) {
								tmp[0] = 0;
								tmp[1] = Gm.FRONT_RANK_NUM;
								
							} else {
								tmp[0] = Gm.FRONT_RANK_NUM;
								tmp[1] = pcLong;
							}
							 
						} else {
							// If neither row has such a member, flagFront is false and the back
							// row is chosen.
							if (flagFront == true) {
								// Only the front row is alive
								tmp[0] = 0;
								tmp[1] = Gm.FRONT_RANK_NUM;
								
							} else {
								// Only the back row is alive
								tmp[0] = Gm.FRONT_RANK_NUM;
								tmp[1] = pcLong;								
							}
							
						}
						
					} else {
						// Fewer members than the front row limit, cover the whole
						tmp[0] = 0;
						tmp[1] = pcLong;						
					}
					
				}
				
			} else if (target == 8) { // group
				tmp[0] = 0;
				tmp[1] = pcLong;
				
			} else if (target == 4 && pcCastTarget > -1 && pcCastTarget < pcLong) { // single target
				tmp[0] = pcCastTarget;
				tmp[1] = pcCastTarget + 1;
			} else {
                // random member
				tmp[0] = Gm.dice(1, pcLong) - 1;
				tmp[1] = tmp[0] + 1;

			}
			
		}
		
		return tmp;
	}
	
	
    /* Monster targets of a spell
	 * A target is row * 10 + position in the row
	 * Returns [0] first target, [1] end
	 */
	private int[] getMonsterTarget(int target, int pcCastTarget) {
		
        // Last row that holds monsters
		int monster = 0;
		// Rows are scanned from 3 down to 0 for the last occupied row. If no row holds monsters,
		// monster stays 0, so only row 0 is ever targeted.
		for (int i = 3; i >= 0; i--) { // The following judges from the back
			if (Gm.BATTLE.getValue("setMonster", i) > -1) {
				monster = i;
				break;
			}
		}
		
		int[] tmp = new int[2]; // [0] start, [1] end
				
		if (CastKind == 0 || CastKind == 3) { // from player
			
			if (target == 8) { // all rows
				tmp[0] = 0;
				// The end is exclusive and each row holds positions 0 to 8. For example, monster =
				// 2 gives [0, 29), which covers rows 0 to 2.
				tmp[1] = monster * 10 + 9;
				
			} else if (target == 6 && pcCastTarget > - 1 && pcCastTarget <= monster) { // selected row
				tmp[0] = pcCastTarget * 10;
				tmp[1] = pcCastTarget * 10 + 9;
			
			} else if (target == 6 || target == 7) { // random row
				int mt = Gm.dice(1, monster + 1) - 1;		
				tmp[0] = mt * 10;
				tmp[1] = mt * 10 + 9;
			
			} else {
				int row;
				if (target == 4 && pcCastTarget > - 1 && pcCastTarget <= monster) { // Single in the selected row
					row = pcCastTarget;
				} else {
					// Monster - determine the row with random
					row = Gm.dice(1, monster + 1) - 1;
				}

				// First living monster in the row
				tmp[0] = row * 10;
				for (int block = 0; block < 9; block++) {
					int m = Gm.BATTLE.getValue("monster", row, block);
					if (m == -1) {
						break;
					}
					if (Gm.MONSTER[m].getValue("hp") > 0) {
						tmp[0] = tmp[0] + block;
						break;
					}
				}
				tmp[1] = tmp[0] + 1;
				// A single player-side target returns here without the row bounds check used on
				// the monster side.
				return tmp;
			}

		} else { // Monster spell
			
			if (target == 9) { // caster itself
				tmp[0] = CastChar;
				tmp[1] = tmp[0] + 1;
			
			} else if (target == 3) { // all rows
				tmp[0] = 0;
				tmp[1] = monster * 10 + 9;
				
			} else {
				// Values of 10 or more carry an already encoded target offset by 10. For example,
				// 23 means row 1, position 3 (13). Values from 0 to 9 are taken as a row.
				if (target == 1 && pcCastTarget >= 10) { // single target
					// row and position given directly (row * 10 + position + 10)
					tmp[0] = pcCastTarget - 10;

				} else {
					int row;
					if (target == 1 && pcCastTarget > - 1) {
						row = pcCastTarget;
					} else {
						// Monster - determine the row with random
						row = Gm.dice(1, monster + 1) - 1;
					}

					// First living monster in the row
					tmp[0] = row * 10;
					for (int block = 0; block < 9; block++) {
						int m = Gm.BATTLE.getValue("monster", row, block);
						if (m == -1) {
							break;
						}
						if (Gm.MONSTER[m].getValue("hp") > 0) {
							tmp[0] = tmp[0] + block;
							break;
						}
					}
				}

				// Any target past position 0 of the last occupied row is replaced by position 0 of
				// a random row. For example, 13 when monster is 1 is replaced this way.
				if (tmp[0] > monster * 10) {
					tmp[0] = (Gm.dice(1, monster + 1) - 1) * 10;
				}
				tmp[1] = tmp[0] + 1;
			}

		}
	
		return tmp;
	}
	
	
	/* Number to monster number
	 * Input is combination number of monster rows and columns
	 */
	private int getMonsterNum(int data) {
		int m = 0;
		// For example, 27 gives column 7 and line 2.
		int column = data % 10;
		int line = (data - column) / 10;		
		m = Gm.BATTLE.getValue("monster", line, column);
		
		return m;
	}
	
	
	/* Spell cancellation for PCs
	 * [Target monster] row * 10 + position of the casting monster
	 * [Target PC] PC number
	 */
	private boolean spellCancelCheckPc(int targetMonster, int targetPc) {
		int m = 0;
		int column = targetMonster % 10;
		int line = (targetMonster - column) / 10;		
		m = Gm.BATTLE.getValue("monster", line, column); // Monster number

		// The cache is indexed by party slot, not by PC number, so the PC must belong to the
		// active party.
		int member = Gm.PARTY[Gm.getActiveParty()].getMemberForPc(targetPc);  
		
		if (NotSpellCancel == false) {
			// The cache states are 0 for undecided, 1 for a failed cancel and 2 for a succeeded
			// cancel. Each target is rolled at most once, and later checks reuse the stored
			// result.
			if (SpellCancelPc[member] == 1) { // have not received spell cancel
				return false;
				
			} else if (SpellCancelPc[member] == 2) { // Canceled spell once
				return true;
				
			} else { // Not yet decided
				
				// The shared formula is written from the caster's side. Here "my." becomes the
				// monster caster and "target." becomes the PC.
				String s1 = Gm.replaceStr(Gm.SPELL_CANCEL_PROB, "my\\.", "monster.");
				String s2 = Gm.replaceStr(s1, "target\\.", "pc.");
				int prob = Gm.pcCalculation(s2, targetPc, m);
				
				if (Gm.DEBUG == true && Gm.FRAME.DebugView == true) {				
					System.out.println("[" + Gm.PC[targetPc].getName() + "] spell cancel rate: " + prob + "%");
				}
				
				// The cancel succeeds when prob is at or above the roll. A prob of 100 or more
				// therefore always succeeds.
				if (prob >= Gm.dice(1, 100)) {
					SpellCancelPc[member] = 2; // cancel succeeded
					return true;
					
				} else {
					SpellCancelPc[member] = 1; // failed
					return false;
				}
				
			}
			
		} else { // spell cancel disabled
			return false;
		}

	}

	
	/* Spell cancellation for monsters
	 * [Target PC] PC number of the caster
	 * [Target monster] row * 10 + position of the monster
	 */
	private boolean spellCancelCheckMonster(int targetPc, int targetMonster) {
		int m = 0;
		int column = targetMonster % 10;
		int line = (targetMonster - column) / 10;		
		m = Gm.BATTLE.getValue("monster", line, column); // Monster number
		
		if (NotSpellCancel == false) {
			// The cache states are the same as for PCs, indexed by [row][position] of the monster.
			if (SpellCancelMonster[line][column] == 1) { // have not received spell cancel
				return false;
				
			} else if (SpellCancelMonster[line][column] == 2) { // Canceled spell once
				return true;
				
			} else { // Not yet decided
				
				// Here the roles are reversed: "my." becomes the PC caster and "target." becomes
				// the monster.
				String s1 = Gm.replaceStr(Gm.SPELL_CANCEL_PROB, "my\\.", "pc.");			
				String s2 = Gm.replaceStr(s1, "target\\.", "monster.");
				int prob = Gm.pcCalculation(s2, targetPc, m);

				if (Gm.DEBUG == true && Gm.FRAME.DebugView == true) {				
					System.out.println("[" + Gm.MONSTER[m].getValueStr("name", 1) + " (" + column + ")] spell cancel rate: " + prob + "%");
				}
				
				if (prob >= Gm.dice(1, 100)) {
					SpellCancelMonster[line][column] = 2; // cancel succeeded
					return true;
					
				} else {
					SpellCancelMonster[line][column] = 1; // failed
					return false;
				}
				
			}

		} else { // spell cancel disabled
			return false;
		}
		
	}
	

	
	/* Floor selection stack creation
	 * All floors when SpellData[2] is 1, otherwise the current floor and floors with a checked space
	 */
	private ArrayList<Integer> Stack;
	private void floorSelectStackSet() {
		Stack = new ArrayList<Integer>();
		
		// Floors are pushed from the highest index down to 0, so the list shows the top floor
		// first. Each floor is added at most once.
		for (int i = Gm.DUNGEON.getValue("floorMinMax", 2) - 1; i >= 0; i--) {

			if (SpellData[2] == 1 || i == Gm.DUNGEON.getValue("dFloor")) {
				// All floors or Current Floor
				Stack.add(i);

			} else {
				// If the floor has a checked space
				boolean flag = false;
				// The flag stops the outer loop after the first checked space on a floor; the
				// break alone only ends the inner loop.
				for (int j = 0; j < Gm.DUNGEON.getValue("width") && flag == false; j++) {
					for (int k = 0; k < Gm.DUNGEON.getValue("height"); k++) {
						if (Gm.DUNGEON.getCheckedSpace(Gm.DUNGEON.getValue("dungeonNumber"), i, j, k) == true) {
							Stack.add(i);
			    			flag = true;
			    			break;
						}
					}
				}
				
			}
			
		}
		
	}
	
	
	
	// Floor selection
	private void floorSelect(int cursor) {	
		MainPanel MP = Gm.FRAME.MP;		
		MP.clear("textAll");	
		String topMessage = Gm.DEFAULT_MESAGE.get("HOW_MANY_FLOORS");
		MP.set("text", topMessage + "<>center<>5<>-1");

		int[] floor = new int[3];

		floor[0] = Gm.DUNGEON.getValue("floorMinMax", 0);
		floor[1] = Gm.DUNGEON.getValue("floorMinMax", 1);
		floor[2] = Gm.DUNGEON.getValue("floorMinMax", 2);
	
		int max = Stack.size();
		String[] fl = new String[max];
		boolean flag = true;
		int number = -1;
		
		for (int i = 0; i < max; i++) {
			
			number = Stack.get(i);
			
			// The cursor comes in as a floor index and is turned into that floor's position in
			// Stack. If the floor is not in Stack, the value passes through unchanged.
			if (cursor == number && flag == true) {
				// Cursor starts on the given floor
				cursor = i;
				flag = false;
			}
			
			// This turns a floor index into a displayed floor number. For example, with a minimum
			// of -2, indexes 0, 1 and 2 become B2F, B1F and 1F.
			number = number + floor[0];
			
			if (number >= 0 && floor[0] < 0) {
				// No floor 0 when there are basement floors
				number = number + 1;
			}
			
			StringBuffer sb = new StringBuffer();
			
			// Each label is padded to four characters, such as "  5F", " 12F", " B3F" and "B12F",
			// so the list stays aligned.
			if (number > 9) {
				sb.append(" ");
				sb.append(String.valueOf(number));
				sb.append("F");
			} else if (number > 0) {
				sb.append("  ");
				sb.append(String.valueOf(number));
				sb.append("F");
			} else if (number > -10) {
				sb.append(" B");
				sb.append(String.valueOf(number * -1));
				sb.append("F");
			} else {
				sb.append("B");
				sb.append(String.valueOf(number * -1));
				sb.append("F");
			}
							
			fl[i] = sb.toString();
			
		}
		
		// select
		String ox = "260";
		MP.selectSet("spell", fl, cursor, 0, 1, 0, ox);
		MP.set("select", "floorSelect");
				
		// Mode
		SpellMode = false;
				
		//最終処理	
		MP.paintRepaint();
		
	}
	
	
	public void spellMapView(int floor, int x, int y, int select) {
		MainPanel MP = Gm.FRAME.MP;
		
		StringBuffer sb;
		int[] floorMm = new int[2];
		floorMm[0] = Gm.DUNGEON.getValue("floorMinMax", 0);
		floorMm[1] = Gm.DUNGEON.getValue("floorMinMax", 1);
		
		// With map view on, the panel gets "x,y,select,minFloor,maxFloor,floor" and draws the
		// position itself. Otherwise a text readout is built instead.
		if (Gm.getValueBoolean("mapView") == true) {
			// Current location text
			sb = new StringBuffer(String.valueOf(x));
			sb.append(",");
			sb.append(String.valueOf(y));
			sb.append(",");
			sb.append(String.valueOf(select));
			sb.append(",");
			sb.append(String.valueOf(floorMm[0]));
			sb.append(",");
			sb.append(String.valueOf(floorMm[1]));
			sb.append(",");
			sb.append(String.valueOf(floor));
			MP.set("mapLocation", sb.toString());

		} else {

			MP.clear("textTop");		
			StringBuffer text;
			String[] str_c = new String[3];
			String[] st_c = new String[3];
			
			String s = Gm.DEFAULT_MESAGE.get("PARTY_TELEPORT");		
			text = new StringBuffer(MP.strLengthFitBack(s, 38));
			text.append("<br>");
			text.toString();
			
			if (x > -1) { s = Gm.DEFAULT_MESAGE.get("EAST"); } else { s = Gm.DEFAULT_MESAGE.get("WEST"); };
			str_c[0] = s;
			if (y > -1) { s = Gm.DEFAULT_MESAGE.get("NORTH"); } else { s = Gm.DEFAULT_MESAGE.get("SOUTH"); };
			str_c[1] = s;
			if (floor > -1) { s = Gm.DEFAULT_MESAGE.get("UP"); } else { s = Gm.DEFAULT_MESAGE.get("DOWN"); };
			str_c[2] = s;
			
			for (int i = 0; i < 3; i++) {
				// Arrange the place name and position of the direction
				text.append("<br>");
				text.append(MP.strLengthFitBack(str_c[i], LocationNow[4] + 2));
				st_c[i] = "";
				
				int a = 0;
				if (i == 0) {
					a = x;
				} else if (i == 1) {
					a = y;					
				} else {
					a = floor;
				}
				
				// The sign chooses the direction word, so only the magnitude is printed, padded to
				// two characters.
				if (a < 0) {
					a = a * -1;
				}
				
				if (a < 10) {
					st_c[i] = st_c[i] + " ";
				}
				st_c[i] = st_c[i] + String.valueOf(a);
				
				text.append("[");
				text.append(st_c[i]);
				text.append("]");
			}
	
			
			text.append("<>center<>5<>");
			text.append(String.valueOf(select));
			MP.set("textTop", text.toString()); //実際のセット
		
		}
		
		MP.paintRepaint();
		
		Gm.EH.setFlag("keyNot", true);

	}

	
	
	
	
	
	
	
	
	//選択後の行動
	public void selectAction(String list) {
		
		//呼び出し
		MainPanel MP = Gm.FRAME.MP;		
		int closeFlag = 0;
		
		// The list has the form "name,select,max,ox". A select of -1 means the player cancelled.
		String[] data = list.split(",");
		String str = data[0];
		int select = Integer.parseInt(data[1]);
		int max = Integer.parseInt(data[2]);
		int ox = Integer.parseInt(data[3]);
		
		if (str.equals("floorSelect") == true) {
			// Floor selection return
			if (select == -1) {
				closeFlag = 1;
			} else {
				MP.clear("textAll");
				MP.bgSet("map", "");
				// Here select is a position in Stack, so Stack must still be the list that
				// floorSelect showed.
				LocationNow[0] = Stack.get(select);
				Gm.DUNGEON.mpMapSet(LocationNow[0]);

				if (Gm.TELEPORT_START_ZERO == true) {
					LocationNow[1] = 0;
					LocationNow[2] = 0;

				} else {
					LocationNow[1] = SelAry[1];
					LocationNow[2] = SelAry[2];
				}

				
				spellMapView(LocationNow[0], LocationNow[1], LocationNow[2], -1);
				// The loop counter is reset so the "mapLocation" loop starts from a fresh count.
				Gm.EH.setValue("loopCount", 0);
				Gm.EH.setString("loop", "mapLocation");
				Gm.EH.setFlag("loop", true);
				
				// Mode
				SpellMode = true;
				
				//Final processing
				MP.paintRepaint();
			}
		
		} else if (str.equals("findWhom") == true) {
			// Find Whom Return
			if (select == -1) {
				closeFlag = 1;
			} else { //位置報告
				//メッセージ処理
				SpellMode = true;
				//選択処理
				int x = Gm.getPcNum(select);

				int n = Gm.PC[x].getValue("party");
				int dn;
				if (n > -1) {
					dn = Gm.PARTY[n].getValue("dungeonNumber");
				} else {
					dn = -1;
				}

				int activePt = Gm.getActiveParty();
				int dnAct = Gm.DUNGEON.getValue("dungeonNumber");
				
				
				// Only a member of another party in the same dungeon, with map view on, gets a map
				// at that party's position. Every other case gets a text message.
				if (n > -1 && n != activePt && dn == dnAct && Gm.getValueBoolean("mapView") == true) {
					//他パーティー所属 - 地図表示あり
					
					MP.clear("textAll");
					MP.setValueStr("mode", "");
					
					int newFloor = Gm.PARTY[n].getValue("floor");
					Gm.DUNGEON.mpMapSet(newFloor);
					MP.bgSet("map", "");
					String name = Gm.DUNGEON.getValueStr("name");
					if (!name.equals("")) {
					    MP.set("location", name);
					}
					
					spellMapView(newFloor, Gm.PARTY[n].getValue("x"), Gm.PARTY[n].getValue("y"), -1);

					Gm.EH.setValue("loopCount", 0);
					Gm.EH.setString("loop", "mapLocation");
					Gm.EH.setFlag("loop", true);
				
				} else {
					//表示位置
					int pcLong = Gm.getPcMax();
					StringBuffer sb;
					String text = "";
					sb = new StringBuffer();
					
					// Exactly 16 lines are written starting from PC ox. Blank lines fill the rest
					// once PCs run out, so the list keeps its height.
					for (int i = 0; i < 16; i++) {
						if (ox >= pcLong) {
							sb.append("<br> ");

						} else {
							if (i > 0) {
								sb.append("<br>");
							}
							sb.append(Gm.PC[Gm.getPcNum(ox)].nameListStr(false));
							ox++;
						}
						
					}
						
					sb.append("<>center<>4<>");
					sb.append(String.valueOf(max));
					MP.set("text", sb.toString());

					if (n == activePt) {
						//自分と同じパーティー内
						String s = Gm.DEFAULT_MESAGE.get("IN_THIS_PARTY");
						text = Gm.replaceStr(s, "\\[name\\]", Gm.PC[x].getName());
						
					} else if (n < 0) {
						//どのパーティーにも属していない
						String s = Gm.DEFAULT_MESAGE.get("OUT_OF_DUNGEON");
						text = Gm.replaceStr(s, "\\[name\\]", Gm.PC[x].getName());
						
					} else if (n > -1 && dn != dnAct) {
						//他パーティー所属 - 別のダンジョン
						String s = Gm.DEFAULT_MESAGE.get("IN_OTHER_DUNGEON");
						s = Gm.replaceStr(s, "\\[name\\]", Gm.PC[x].getName());
						text = Gm.replaceStr(s, "\\[dungeon\\]", Gm.Dd.DungeonName[dn]);
						
					} else {
						//他パーティー所属 - 地図表示なし
						String s = Gm.DEFAULT_MESAGE.get("IN_THE_POINT");
						s = Gm.replaceStr(s, "\\[name\\]", Gm.PC[x].getName());
						//------変換処理ここから
						int floorData = Gm.PARTY[n].getValue("floor");
						int floorMin = Gm.DUNGEON.getValue("floorMinMax", 0);
						// This uses the same floor numbering as floorSelect, but without padding.
						// For example, with a minimum of -1, index 0 becomes B1F.
						floorData = floorData + floorMin;
						if (floorData > -1 && floorMin < 0) {
							// No floor 0 when there are basement floors
							floorData = floorData + 1;
						}
						String floor;
						StringBuffer t = new StringBuffer();
						//地下
						if (floorData < 0) {
							floorData = floorData * -1;
							t.append("B");
						}
						t.append(String.valueOf(floorData));
						t.append("F");
						floor = t.toString();
						s = Gm.replaceStr(s, "\\[floor\\]", floor);				
						
						String evx = String.valueOf(Gm.PARTY[n].getValue("x"));
						s = Gm.replaceStr(s, "\\[eastPoint\\]", evx);
						
						String nvy = String.valueOf(Gm.PARTY[n].getValue("y"));				
						s = Gm.replaceStr(s, "\\[northPoint\\]", nvy);
						//------変換処理ここまで
						
						text = s;
						
					}
					
					//メッセージ表示
					text = MP.strAlignFit(text, "left", 36);
					String text2 = text + "<>center<>6<>-1";
					MP.set("text", text2);

					//最終処理
					MP.paintRepaint();
					
					Gm.EH.setFlag("keyNot", true);

				}
			}
		}
					

		if (closeFlag == 1) {
			//メッセージクリア	
			MP.clear("location");
			MP.clear("mapLocation");
			MP.clear("textAll");
			MP.clear("textTopAll");
			
			// CastKind 4 returns to the dungeon view through "eventOut". Other kinds rebuild the
			// status screen and reopen the menu they came from.
			if (CastKind == 4) {
				//ダンジョン効果
				LocationView = 0;

				SpellMode = false;
				MP.bgSet("dungeon", "");

				MP.setValueBoolean("trapView", false);
				Gm.DUNGEON.viewSet();
				Gm.DUNGEON.selectAction("eventOut,0,0,0");
			

			} else {
			
				//呼び出し先に戻る
				//画面戻し
				MP.bgSet("frameFull", "");
				
				int preSel = Gm.DUNGEON.getValue("selPc"); //戻るときのカーソル
				StringBuffer sb = new StringBuffer(Gm.DUNGEON.getValueStr("returnClass"));
				sb.append(",");
				sb.append(String.valueOf(preSel));
				MP.set("status", sb.toString());

				LocationView = 0;

				SpellMode = false;

				//パターンごとに
				MP.setValueBoolean("trapView", false);
				if (CastKind == 0) {
					int p1 = Gm.DUNGEON.getValue("preSel", 0);
					StringBuffer sb2 = new StringBuffer(Gm.DUNGEON.getValueStr("oldSel", 0));
					sb2.append("<>180<>10<>");
					sb2.append(String.valueOf(p1));
					MP.set("text", sb2.toString());

					// When no MP is left at this Kind and Lv, the cursor goes back to level
					// selection.
					if (Gm.PC[CastChar].getValue("mp", Kind, Lv) < 1) { //MP
						//MPがなければレベル選択に戻る
						MP.setValue("spellSel", 3, -1); //レベルカーソル
						MP.setValueStr("mode", "selectSpellLv");
					} else {
						MP.setValueStr("mode", "selectSpell");
					}
					MP.paintRepaint();
				
				} else { //アイテム使用
					MP.setValueStr("mode", "itemUse");
					MP.setValueStr("linkComment", "");
					if (Gm.PC[CastChar].getItemNum() > 0) {
						// For item use, Kind is stored as the item cursor before the item list
						// reopens. With no items left, the camp menu opens instead.
						Gm.DUNGEON.setValue("preSel", 3, Kind); // item cursor
						int p1 = Gm.DUNGEON.getValue("preSel", 1);
						StringBuffer sb2 = new StringBuffer("campInspectItem,");
						sb2.append(String.valueOf(p1));
						sb2.append(",0,0");
						Gm.DUNGEON.selectAction(sb2.toString());
					} else {
						int p1 = Gm.DUNGEON.getValue("preSel", 0);
						StringBuffer sb2 = new StringBuffer("campInspectMenu,");
						sb2.append(String.valueOf(p1));
						sb2.append(",0,0");
						Gm.DUNGEON.selectAction(sb2.toString());
					}
				}
				
			}
			
			Gm.EH.setFlag("keyNot", true);
			
		}


	}
}
