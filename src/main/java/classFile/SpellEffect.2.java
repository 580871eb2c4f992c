package classFile;

import java.util.ArrayList;
import java.util.Arrays;

public class SpellEffect {
	private GameMode Gm;
	private boolean SpellMode = false;
	private boolean Fizzle;
	private boolean ItemDelete, ItemChange;
	private boolean[] MapFloor;
	private int UseSituation;
	private int CastKind;
	private int CastChar;
	private int Kind, Lv;
	private int[] SelAry;
	private int LocationView;
	private int[] SpellCancelPc;
	private int[] LocationNow;
	private int[] SpellData;
	private int[][] SpellCancelMonster;

	//スペルシーン 2
	private String spellEffect2(String checkStr, int actionValue, boolean retryFlag, int teleFlag, String teleStr,
								StringBuffer[][] monsterBuff, int partyNum, StringBuffer[] pcBuff, boolean back,
								boolean fizzle, ArrayList<Integer> spellValueDamage, boolean pcTargetFlag, boolean targetAdjustFlag) {
		MainPanel MP = Gm.FRAME.MP;
		StringBuffer retStr = new StringBuffer(checkStr);

		//持ち物が壊れる場合
		//位置ロケートの場合にもこちら
		if (CastKind == 3 || CastKind == 5) {
			// The item breaks when its BREAK_PROB is at least the d100 roll, so 30 breaks on rolls
			// up to 30. It never breaks once ItemChange is set.
			if (Gm.ITEM[Lv].BREAK_PROB >= Gm.dice(1, 100) && !ItemChange) {
				int brokenItemKind = Gm.ITEM[Lv].BROKEN_ITEM;
				if (brokenItemKind == -1) {
					//持ち物システムから外す
					Gm.PC[CastChar].deleteItem(Kind);
					if (CastKind == 5) {
						//location持ち物
						int stackLength = Gm.DUNGEON.getStackLength();
						// Removing a location item lowers every dungeon stack entry by one.
						for (int i = 0; i < stackLength; i++) {
							int stackNum = Gm.DUNGEON.getStack(i);
							stackNum--;
							Gm.DUNGEON.setStack(i, stackNum);

						}
					}
				} else {
					//壊れた時の武器種類
					int itemKind = Gm.itemNumCheck(brokenItemKind);
					//実体にセットする
					Gm.PC[CastChar].setValue("item", Kind, itemKind);
					//装備判定フラグ
					int eqItemDecidedFlag = 0;
					// DECIDED 0 follows the global ITEM_DECIDED setting, 1 is always decided, and
					// any other value is left undecided.
					if (Gm.ITEM[itemKind].DECIDED == 0) {
						if (Gm.ITEM_DECIDED) {
							eqItemDecidedFlag = 1;
						}
					} else if (Gm.ITEM[itemKind].DECIDED == 1) {
						eqItemDecidedFlag = 1;
					}
					//収集判定のバーをONに
					if (eqItemDecidedFlag == 1) {
						Gm.setValueBoolean("itemFlag", itemKind, true);
					}
					//判定に格納しておく
					Gm.PC[CastChar].setValue("itemDecided", Kind, eqItemDecidedFlag);
					//装備フラグを０にする
					Gm.PC[CastChar].setValue("equip", Kind, 0);
				}
				// Set for both removal and replacement so the item list below is redrawn either
				// way.
				ItemDelete = true;
				}
			if (ItemDelete) {
				if (UseSituation == 1) {
					StringBuffer itemLine = new StringBuffer();
					int itemNum = Gm.PC[CastChar].getItemNum();
					if (itemNum > 0) {
						// Keeps the cursor on the last item when the removed item was at the end
						// of the list.
						if (Kind >= itemNum) Kind = itemNum - 1;
						for (int i = 0; i < itemNum; i++) {
							if (i > 0) itemLine.append("<br>");
							itemLine.append(Gm.PC[CastChar].getItemStr(i));
						}
					} else {
						// An empty inventory is drawn as one blank line, so the padding below adds
						// itemMaxNum - 1 lines.
						itemNum = 1;
						itemLine = new StringBuffer(MP.strLengthFitBack("", 25));
					}

					//持ち物表示最大数
					int itemMaxNum = Gm.PC[CastChar].getValue("itemMaxNum");
					//空白行を追加
					for (int i = itemNum; i < itemMaxNum; i++) {
						itemLine.append("<br> ");
					}
					String itemLineStr = itemLine.toString();
					MP.clear("text");
					//itemComment
					if (Gm.HELP_COMMENT) {
						int pcNum = Gm.PC[CastChar].getItemNum();
						// With no items, -1 is sent as the cursor position.
						if (pcNum == 0) {
							MP.set("text",itemLineStr + "<>130<>2<>-1");
						} else {
							MP.set("text",itemLineStr + "<>130<>2<>" + Kind);
						}
						if (pcNum > 0 && !pcTargetFlag && !MP.getValueStr("mode").equals("itemUsePcSel")) {
							//コメント鑑定の確認
							int item = Gm.PC[CastChar].getValue("item", Kind);
							int itemDecided = Gm.PC[CastChar].getValue("itemDecided", Kind);
							StringBuffer itemStr = new StringBuffer("item,");
							itemStr.append(String.valueOf(item));
							itemStr.append(",");
							itemStr.append(String.valueOf(itemDecided));
							MP.setValueStr("linkComment", itemStr.toString());
						}
					} else {
						if (itemNum == 0) {
							MP.set("text",itemLineStr + "<>center<>2<>-1");
						} else {
							MP.set("text",itemLineStr + "<>center<>2<>" + Kind);
						}
					}
				}
			}
		}

		//位置ロケート
		if (LocationView > 0) {
			//スペルSE
			if (CastKind == 0 || CastKind == 3) {
				Gm.SOUND.sePlay("spell");
			}
			int mapID = Gm.DUNGEON.getValue("dFloor");
			int mapPosX = Gm.DUNGEON.getValue("dX");
			int mapPosY = Gm.DUNGEON.getValue("dY");
			int mapDir = Gm.DUNGEON.getValue("dDirection");
			// SelAry keeps floor, x, y and direction in that order for the map and teleport steps.
			SelAry = new int[4];
			SelAry[0] = mapID;
			SelAry[1] = mapPosX;
			SelAry[2] = mapPosY;
			SelAry[3] = mapDir;
			//スペル位置ロケート地図
			if (LocationView == 1) {
				if (Gm.getValueBoolean("mapView")) {
					//スペルモード
					if (!MP.getValueStr("effect").equals("")) {
						MP.setValueBoolean("spellMode", false);
					}
					MP.clear("status");
					MP.clear("textAll");
					MP.setValueStr("linkComment", "");
					MP.setValueStr("mode", "");
					Gm.DUNGEON.mpMapSet(mapID);
					MP.bgSet("map", "");
					String name = Gm.DUNGEON.getValueStr("name");
					if (!name.equals("")) {
						MP.set("location", name);
					}
					int floorCount = Gm.DUNGEON.getValue("floorMinMax", 2);
					MapFloor = new boolean[floorCount];
					int mapWidth = Gm.DUNGEON.getValue("width");
					int mapHeight = Gm.DUNGEON.getValue("height");
					int dungeonNumber = Gm.DUNGEON.getValue("dungeonNumber");
					// Marks each floor that has at least one checked square. The x loop stops as
					// soon as one square is found.
					for (int i = MapFloor.length - 1; i >= 0; i--) {
						MapFloor[i] = false;
						for (int x = 0; x < mapWidth; x++) {
							if (MapFloor[i]) break;
							for (int y = 0; y < mapHeight; y++) {
								if (Gm.DUNGEON.getCheckedSpace(dungeonNumber, i, x, y)) {
									MapFloor[i] = true;
									break;
								}
							}
						}
					}
					// The current floor is always marked, even with no checked square on it.
					MapFloor[mapID] = true;
					spellMapView(mapID, mapPosX, mapPosY, mapDir);
					Gm.EH.setValue("loopCount", 0);
					Gm.EH.setString("loop", "mapLocation");
					Gm.EH.setFlag("loop",true);
				} else {
					//地図スペルなし
					String location = Gm.DEFAULT_MESAGE.get("FACING");
					String dire;
					// Any direction other than 0, 1 or 2 is shown as west.
					if (mapDir == 0) {
						dire = Gm.DEFAULT_MESAGE.get("NORTH");
					} else if (mapDir == 1) {
						dire = Gm.DEFAULT_MESAGE.get("EAST");
					} else if (mapDir == 2) {
						dire = Gm.DEFAULT_MESAGE.get("SOUTH");
					} else {
						dire = Gm.DEFAULT_MESAGE.get("WEST");
					}
					location = Gm.replaceStr(location, "\\[direction\\]", dire);
					location = MP.strLengthFitBack(location, 38);
					StringBuffer locationAll = new StringBuffer(Gm.DUNGEON.getValueStr("name"));
					if (!locationAll.toString().equals("")) {
						locationAll.insert(0,"[");
						locationAll.append("]<br>");
					}
					locationAll.append(location);
					locationAll.append("<br>");
					location = Gm.DEFAULT_MESAGE.get("TO_EAST_NORTH");
					location = Gm.replaceStr(location, "\\[eastPoint\\]", String.valueOf(mapPosX));
					location = Gm.replaceStr(location, "\\[northPoint\\]", String.valueOf(mapPosY));
					locationAll.append(location);
					locationAll.append("<br>");
					String m1 = locationAll.toString();
					location = Gm.DEFAULT_MESAGE.get("FLOOR");
					int mapMin = Gm.DUNGEON.getValue("floorMinMax", 0);
					int mapFloor = mapMin + mapID;
					// Floor numbers skip zero when the dungeon has basements. With a lowest floor
					// of -2, map 0 shows B2F, map 1 shows B1F and map 2 shows 1F.
					if (mapFloor >= 0 && mapMin < 0) mapFloor++;
					StringBuffer mapFloorString = new StringBuffer();
					if (mapFloor < 0) {
						mapFloorString.append("B");
						mapFloorString.append(String.valueOf(mapFloor * -1));
					} else {
						mapFloorString.append(String.valueOf(mapFloor));
					}
					mapFloorString.append("F");
					String m2 = Gm.replaceStr(location, "\\[floor\\]", mapFloorString.toString());
					StringBuffer m = new StringBuffer(m1);
					m.append(m2);
					m.append("<>center<>5<>-1");
					MP.set("textTop",m.toString());
				}
			} else if (LocationView == 2) {
				//ステップロケート
				int floorCount = Gm.DUNGEON.getValue("floorMinMax", 2);
				// A one-floor dungeon always limits the teleport search to the current floor.
				if (floorCount == 1) {
					SpellData[0] = 1;
				}
				LocationNow = new int[5];
				LocationNow[0] = SelAry[0];
				LocationNow[1] = SelAry[1];
				LocationNow[2] = SelAry[2];
				//スペルテレポート
				if (SpellData[1] == 1) {
					if (!MP.getValueStr("effect").equals("")) {
						MP.setValueBoolean("spellMode", false);
					}
					MP.clear("status");
					MP.clear("textAll");
					MP.setValueStr("mode", "");
					int partyNum2 = Gm.getActiveParty();
					ArrayList<Integer> teleposList = new ArrayList<Integer>();
					int floorStart, floorEnd;
					// Mode 0 searches every floor. Otherwise only the party's own floor is
					// searched (a range of one).
					if (SpellData[0] == 0) {
						floorStart = 0;
						floorEnd = Gm.DUNGEON.getValue("floorMinMax", 2);
					} else {
						floorStart = Gm.PARTY[partyNum2].getValue("floor");
						floorEnd = floorStart + 1;
					}
					int mapWidth = Gm.DUNGEON.getValue("width");
					int mapHeight = Gm.DUNGEON.getValue("height");
					int dungeonNumber = Gm.PARTY[partyNum2].getValue("dungeonNumber");
					for (int i = floorStart; i < floorEnd; i++) {
						//フラグチェック
						if (Gm.DUNGEON.getValueBoolean("notWarp", i)) continue;
						for (int x = 0; x < mapWidth; x++) {
							for (int y = 0; y < mapHeight; y++) {
								//座標フラグチェック
								if (spaceTeleportCheck(i, x, y)) {
									// When SpellData[2] is 1, any square passing
									// spaceTeleportCheck counts. Otherwise the square must also be
									// one the dungeon reports as checked.
									if (SpellData[2] == 1) {
										//イベントチェックしない
										int posList = i * 10000 + x * 100 + y;
										teleposList.add(posList);
									} else {
										if (Gm.DUNGEON.getCheckedSpace(dungeonNumber, i, x, y)) {
											int posList = i * 10000 + x * 100 + y;
											teleposList.add(posList);
										}
									}
								}
							}
						}
					}
					if (teleposList.size() > 0) {
						// The roll minus one is used as a zero-based index. The list is only read
						// when it holds at least one square, so the teleport stays at the current
						// position otherwise.
						int randomInt = teleposList.get(Gm.dice(1, teleposList.size()) - 1);
						// Unpacks the chosen square in the reverse order of the packing above:
						// 21307 gives floor 2, then 1307 gives x 13 and y 7.
						LocationNow[0] = randomInt / 10000;
						randomInt = randomInt % 10000;
						LocationNow[1] = randomInt / 100;
						LocationNow[2] = randomInt % 100;
					}
					keyPress("Enter");
				} else if (Gm.getValueBoolean("mapView")) {
					//スペルモード
					if (!MP.getValueStr("effect").equals("")) {
						MP.setValueBoolean("spellMode", false);
					}
					MP.clear("status");
					MP.clear("textAll");
					MP.setValueStr("mode", "");
					String locationName = Gm.DUNGEON.getValueStr("name");
					if (!locationName.equals("")) {
						MP.set("location", locationName);
					}
					floorSelectStackSet();
					//指定レベルと現在地の差
					if (SpellData[0] == 1) {
						// Example: with 5 floors and the party on floor 1, the offset passed is
						// (5-1)-1 = 3.
						int floorDiff = (floorCount - 1) - LocationNow[0];
						selectAction("floorSelect," + floorDiff + "," + 0 + "," + 0);
					} else {
						floorSelect(SelAry[0]);
					}

				} else {
					//地図選択
					LocationNow[0] = 0;
					LocationNow[1] = 0;
					LocationNow[2] = 0;
					LocationNow[3] = 2;
					//東西南北上下
					int[] directArray = new int[6];
					directArray[0] = MP.strCount(Gm.DEFAULT_MESAGE.get("EAST"));
					directArray[1] = MP.strCount(Gm.DEFAULT_MESAGE.get("WEST"));
					directArray[2] = MP.strCount(Gm.DEFAULT_MESAGE.get("NORTH"));
					directArray[3] = MP.strCount(Gm.DEFAULT_MESAGE.get("SOUTH"));
					directArray[4] = MP.strCount(Gm.DEFAULT_MESAGE.get("UP"));
					directArray[5] = MP.strCount(Gm.DEFAULT_MESAGE.get("DOWN"));
					Arrays.sort(directArray);
					// Keeps the widest of the six direction labels for layout.
					LocationNow[4] = directArray[directArray.length - 1];
					if (CastKind == 3 && Gm.HELP_COMMENT) {
						//コメント鑑定の確認
						int item = Gm.PC[CastChar].getValue("item", Kind);
						int itemDecided = Gm.PC[CastChar].getValue("itemDecided", Kind);
						StringBuffer itemStr = new StringBuffer("item,");
						itemStr.append(String.valueOf(item));
						itemStr.append(",");
						itemStr.append(String.valueOf(itemDecided));
						MP.setValueStr("linkComment", itemStr.toString());
					}
					spellMapView(0, 0, 0, 2);
				}
			} else if (LocationView == 3) {
				MP.setValueStr("linkComment", "");
				MP.clear("status");
				MP.clear("textTopAll");
				MP.clear("textAll");
				MP.clear("location");
				MP.setValueStr("mode", "");
				if (CastKind != 4) {
					MP.bgSet("frameFull", "");
				}
				MP.set("text",Gm.DEFAULT_MESAGE.get("FIND_WHOM") + "<>center<>1<>-1");
				int pcMaxNum = Gm.getPcMax();
				String[] pcAry = new String[pcMaxNum];
				for (int i = 0; i < pcMaxNum; i++) {
					pcAry[i] = Gm.PC[Gm.getPcNum(i)].nameListStr(false);
				}
				MP.selectLoopOff();
				MP.selectSet("spell", pcAry, 0, 0, 4, 16, "center");
				MP.set("select","findWhom");
				SpellMode = false;
				MP.paintRepaint();
				Gm.EH.setFlag("keyNot", true);
			} else if (LocationView == 4) {
				//スペルモード
				if (!MP.getValueStr("effect").equals("")) {
					MP.setValueBoolean("spellMode", false);
				}
				MP.setValueStr("linkComment", "");
				MP.clear("status");
				MP.clear("textTopAll");
				MP.clear("textAll");
				MP.clear("location");
				MP.setValueStr("mode", "");
				Gm.DUNGEON.setValueStr("mode", "");
				MP.bgSet("dungeon", "");
				int partyNum2 = Gm.getActiveParty();
				if (Gm.DUNGEON.getValueBoolean("partyStatus")) {
					Gm.PARTY[partyNum2].statusSet();
				} else {
					MP.clear("partyStatus");
				}
				Gm.EH.setFlag("returnDungeon",true);
				Gm.EH.setFlag("warp", true);
				Gm.EH.setFlag("keyNot", true);
			}
		} else if (UseSituation == 1 && (CastKind == 0 || CastKind == 3)) {
			//スペルSE
			if (MP.getValueStr("effect").equals("")) {
				Gm.SOUND.sePlay("spell");
			}
			Gm.PARTY[partyNum].check();
			//パーティステータス真実
			MP.set("partyStatusStr", Gm.PARTY[partyNum].statusGet());
			//スペル選択カーソル位置調整
			if (targetAdjustFlag) {
				if (CastKind == 0) {
					int cursor = MP.getValue("spellSel", 3);
					int[] spellAry = Gm.PC[CastChar].getLearnedSpell(Kind, Lv, 1);
					if (spellAry.length > 0) {
						// Pulls the spell cursor back onto the last spell when the list has become
						// shorter than the cursor position.
						if (cursor >= spellAry.length) MP.setValue("spellSel",3, spellAry.length - 1);
					}
				}
			}
			//対象選択処理を行うか
			if (pcTargetFlag) {
				//スペル対象選択->効果発動処理
				if (CastKind == 0) {
					MP.setValueStr("mode","selectSpellPcSel");
				} else if (CastKind == 3) {
					MP.setValueStr("mode","itemUsePcSel");
				}
				if (!MP.getValueStr("effect").equals("")) {
					MP.setValue("select", -1);
				}
				if (retStr.toString().indexOf("heal") > -1) {
					//回復処理があれば回復対象を取り出し
					ArrayList<Integer> pcAryList = new ArrayList<Integer>();
					//<>で分割
					String[] spellStrAry = retStr.toString().split("<>");
					int healCount = spellStrAry.length;
					String pcLine = "";
					for (int i = 0; i < healCount; i++) {
						if (spellStrAry[i].indexOf("heal") != -1) {
							//healが含まれていればPCを抽出
							String[] spellStrSep =spellStrAry[i].split(",");
							if (pcLine.indexOf(spellStrSep[1]) > -1) continue;
							pcLine += spellStrSep[1];
							pcAryList.add(Integer.parseInt(spellStrSep[1]));
						}
					}
					int pcCount = pcAryList.size();
					int[] pcAry = new int[pcCount];
					for (int i = 0; i < pcCount; i++) {
						pcAry[i] = pcAryList.get(i);
					}
					// Sorting lists the healed PCs in ascending party slot order. spellValueDamage
					// is indexed by that same slot.
					Arrays.sort(pcAry);
					retStr = new StringBuffer();
					for (int i = 0; i < pcCount; i++) {
						if (i > 0) {
							retStr.append("<br>");
						}
						int pcPartyNumber = Gm.PARTY[partyNum].getMember(pcAry[i]);
						retStr.append(MP.strLengthFitBack(Gm.PC[pcPartyNumber].getName(), 22));
						retStr.append(MP.strLengthFit(String.valueOf(spellValueDamage.get(pcAry[i])), 5));
						retStr.append("  ->  ");
						retStr.append(MP.strLengthFit(String.valueOf(Gm.PC[pcPartyNumber].getValue("hp")), 5));
						retStr.append("/");
						retStr.append(MP.strLengthFit(String.valueOf(Gm.PC[pcPartyNumber].getValue("hpMax")), 5));
					}
					retStr.append("<>center<>12<>-1");
					MP.set("textTop",retStr.toString());
				}
			} else {
				if (CastKind == 3 && Gm.HELP_COMMENT) {
					if (Gm.PC[CastChar].getItemNum() > 0) {
						if (MP.getValueStr("mode").indexOf("itemUsePcSel") == -1) {
							//コメント鑑定の確認
							int item = Gm.PC[CastChar].getValue("item", Kind);
							int itemDecided = Gm.PC[CastChar].getValue("itemDecided", Kind);
							StringBuffer itemStr = new StringBuffer("item,");
							itemStr.append(String.valueOf(item));
							itemStr.append(",");
							itemStr.append(String.valueOf(itemDecided));
							MP.setValueStr("linkComment", itemStr.toString());
						}
					}
				}
			}

			String m;
			// The fizzle argument and the "there is / is no space" results take precedence over
			// the Fizzle field.
			if (fizzle) {
				m = "FIZZLE";
			} else if (actionValue == 1) {
				m = "THERE_IS_A_SPACE";
			} else if (actionValue == 2) {
				m = "THERE_IS_NO_SPACE";
			} else if (Fizzle) {
				m = "FIZZLE";
			} else if (CastKind == 0) {
				m = "CAST_DONE";
			} else {
				m = "ITEM_USE_DONE";
			}
			m = Gm.DEFAULT_MESAGE.get(m);
			MP.set("textTop", m + "<>center<>9<>-1");
			//エンドキー
			Gm.EH.setFlag("keyNot", true);
		} else if (UseSituation == 1 && CastKind == 4) {
			//パーティステータス真実
			Gm.PARTY[partyNum].check();
		} else if (CastKind == 5) {
			//ロケートアイテム 一行表示
			SpellMode = false;
		}

		// Field use with CastKind 4 returns a single keyword: teleport with its target, return,
		// map, search or alarm. Otherwise checkStr is returned unchanged.
		if (UseSituation == 1 && CastKind != 4) {
			MP.paintRepaint();
		} else if (CastKind == 4) {
			SpellMode = false;
			if (teleFlag == 1) {
				//テレポート
				retStr = new StringBuffer("teleport");
				retStr.append(teleStr);
			} else if (teleFlag == 2) {
				//帰還の術
				retStr = new StringBuffer("return");
			} else if (LocationView == 1) {
				//スペル位置ロケート＋＝地図
				retStr = new StringBuffer("map");
			} else if (LocationView == 3) {
				//訪ね人
				retStr = new StringBuffer("search");
			} else if (back) {
				retStr = new StringBuffer("alarm");
			}
		} else if (UseSituation == 2) {
			SpellMode = false;
			retStr = new StringBuffer();
			//PCごとの結果
			for (int i = 0; i < Gm.PARTY_MEMBER_MAX; i++) {
				if (!pcBuff[i].toString().equals("")) {
					//データが存在する
					if (!retStr.toString().equals("")) {
						retStr.append("<->");
					}
					// PCs are tagged 40 to 40+slot and monsters row*10+column. The largest monster
					// tag is 3*10+8 = 38, so the two never collide.
					retStr.append(String.valueOf(40 + i));
					retStr.append(pcBuff[i].toString());
				} else if (SpellCancelPc[i] == 2) {
					//キャンセル
					if (!retStr.toString().equals("")) {
						retStr.append("<->");
					}
					retStr.append(String.valueOf(40 + i));
					retStr.append("<>cancel");
				}
			}
			// When no one in the party can act, only PC results and "annihilate" are returned.
			// Monster results and teleport are left out.
			if (Gm.PARTY[partyNum].possibleToAction() == 0) {
				//全滅
				if (!retStr.toString().equals("")) {
					retStr.append("<->");
				}
				retStr.append("annihilate");
			} else {
				//画面のモンスター4x9
				for (int i = 0; i < 4; i++) {
					for (int j = 0; j < 9; j++) {
						if (!monsterBuff[i][j].toString().equals("")) {
							//文字格納
							if (!retStr.toString().equals("")) {
								retStr.append("<->");
							}
							retStr.append(String.valueOf(i * 10 + j));
							retStr.append(monsterBuff[i][j].toString());
						} else if (SpellCancelMonster[i][j] == 2) {
							//キャンセル
							if (!retStr.toString().equals("")) {
								retStr.append("<->");
							}
							retStr.append(String.valueOf(i * 10 + j));
							retStr.append("<>cancel");
						}
					}
				}
				if (teleFlag == 1) {
					//テレポート
					if (!retStr.toString().equals("")) {
						retStr.append("<->");
					}
					retStr.append("teleport");
					retStr.append(teleStr);
				} else if (teleFlag == 2) {
					//帰還の術
					if (!retStr.toString().equals("")) {
						retStr.append("<->");
					}
					retStr.append("return");
				}
				// An empty result becomes "none" unless this is a retry, in which case an empty
				// string is returned.
				if (retStr.toString().equals("") && !retryFlag){
					retStr = new StringBuffer("none");
				}
			}
		}
		return retStr.toString();
	}

}
