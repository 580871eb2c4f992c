package classFile;

public class SpellEffect {
	private GameMode Gm;
	private int CastChar;
	private int CastKind;
	private boolean ItemDelete;//魔法の効果でアイテムを消した
	private boolean ItemChange; //魔法の効果でアイテムを変えた
	/**
	 * For CastKind 3 and 5, this is the inventory slot of the item in use. Deletions in earlier
	 * slots must decrement it.
	 */
	private int Kind;
	/**
	 * Compared against item numbers below, so for CastKind 3 and 5 it holds the used item's
	 * number.
	 */
	private int Lv;

	/**
	 * Applies one party or item effect. Returns pass, which is true only once an effect gets past
	 * its checks. Effects 80, 423, 424 and 426 never set it, so they return false even after
	 * acting.
	 */
	private boolean spellEffectOthers(int effect, String[] data) {
		boolean pass = false;
		int party = Gm.getActiveParty();
		
		//effect 22 アイテムを入手
		//effect 23 アイテムを削除
		//effect 24 所持アイテムを変更
		//effect 25 アイテムを合成
		//effect 80 全体にかかっている現在の魔法効果の消去，加持
		//effect 100 視界・暗視・照明
		//effect 101 空中／水中にするか
		//effect 102 パーティーのモンスター感知率を直接補正
		//effect 103 パーティーの先制攻撃率を直接補正
		//effect 104 パーティーの隠し扉検出率を直接補正
		//effect 105 パーティーの鍵開け率を直接補正
		//effect 106 パーティーの遭遇率を直接補正
		//effect 423 パーティーのダンジョン音楽を変更
		//effect 424 ダンジョンの音楽を設定またはリセット
		//effect 426 ストック相場補正
		
		if (effect == 22) {
			//effect 22 アイテムを入手
			//dat2 = {
			//0:item name
			//1:effect name
			//2:入手するアイテム
			//3:入手する個数
			//}
			
			if (Gm.DEBUG && Gm.FRAME.DebugView) System.out.println("[SpellEffect] add item");
			int add	 	 = Integer.parseInt(data[2]);
			if (add < 0) return false;
			add = Gm.itemNumCheck(add);
			int addNum	 = Integer.parseInt(data[3]);
			
			int addDecided = 0;
			// DECIDED 0 follows the global ITEM_DECIDED setting, 1 always counts as decided, and
			// any other value stays undecided.
			if (Gm.ITEM[add].DECIDED == 0) {
				if (Gm.ITEM_DECIDED) addDecided = 1;
			} else if (Gm.ITEM[add].DECIDED == 1) {
				addDecided = 1;
			}
		
			// Stops once the party cannot take more (putItem < 0). A count of 0 or less adds
			// nothing and leaves pass false.
			for (int i = 0; i < addNum; i++) {
				pass = true;
				if (CastKind == 1 || CastChar <= -1) {
					if (Gm.PARTY[party].putItem(add, addDecided) < 0) break;
				} else {
					if (!Gm.PC[CastChar].putItem(add, addDecided)) {
						if (Gm.PARTY[party].putItem(add, addDecided) < 0) {
							break;
						}
					}
				}

				if (addDecided == 1) Gm.setValueBoolean("itemFlag", add, true);
			}
		} else if (effect == 23) {
			//effect 23 アイテムを削除
			//dat2 = {
			//0:item name
			//1:effect name
			//2:削除するアイテム
			//3:削除する個数
			//4:削除時の状態
			//}
			if (Gm.DEBUG && Gm.FRAME.DebugView) System.out.println("[SpellEffect] delete item");
			int del 	= Integer.parseInt(data[2]);
			if (del < 0) return false;
			del = Gm.itemNumCheck(del);
			int state 	= Integer.parseInt(data[4]);
			int delNum 	= Integer.parseInt(data[3]);
	
			// Stops at the first copy not found anywhere. ItemDelete is still set even if nothing
			// was removed.
			for (int i = 0; i < delNum; i++) {
				pass = true;
				boolean cancel = false;
				if (CastKind == 3 || CastKind == 5) {
					//使用中のアイテムの位置を保ったまま削除する
					int e = Gm.PC[CastChar].deleteItem2(del, state, Kind);
					if (e > -1) {
						// deleteItem2 returns the slot it emptied. A slot before Kind makes the
						// list close up, so Kind moves back one to stay on the item in use.
						if (e < Kind) Kind--;
					} else {
						if (!Gm.PARTY[party].deleteItem(del, state)) {
							//全ての場所を探してもなかったので抜ける
							cancel = true;
						}
					}
				} else {
					if (CastKind == 0) {//誰か1人が唱えた場合
						if (!Gm.PC[CastChar].deleteItem2(del, state)) {
							if (!Gm.PARTY[party].deleteItem(del, state)) {
								cancel = true;
							}
						}
					} else {
						if (!Gm.PARTY[party].deleteItem(del, state)) {
							cancel = true;
						}
					}
				}
				if (cancel) break;
			}
			ItemDelete = true;
		} else if (effect == 24) {
			//effect 24 アイテムを変える
			//dat2 = {
			//0:item name
			//1:effect name
			//2:変えるアイテム番号（単一指定）
			//3:変更後のアイテム番号（空または-1の場合は削除）
			//4:変更する状態
			//}
			if (CastKind == 1 || CastChar <= -1) return false;
			if (Gm.DEBUG && Gm.FRAME.DebugView) System.out.println("[SpellEffect] change item");
			
			int change 	 = Integer.parseInt(data[2]);
			if (change < 0) return false;
			pass = true;
			
			int a2;
			// Any value other than "" or "-1" that contains "." or "-" is a list of candidates for
			// a random pick (a2 = -2). "" or "-1" deletes the item; anything else is a single item
			// number.
			if (!data[3].equals("") && !data[3].equals("-1") && (data[3].indexOf(".") > -1 || data[3].indexOf("-") > -1)) {
				a2 = -2;
			} else if (data[3].equals("")) {
				a2 = -1;
			} else {
				a2 = Integer.parseInt(data[3]);
			}
			
			change = Gm.itemNumCheck(change);
			int state = Integer.parseInt(data[4]);
			int n = -1;
			if (CastKind == 3 || CastKind == 5) {
				if (Lv == change) {
					// When the item in use matches, change that exact slot rather than the first
					// copy found.
					n = Kind;
					ItemChange = true;
				} else {
					n = Gm.PC[CastChar].haveItem(change, state);
				}
			} else {
				n = Gm.PC[CastChar].haveItem(change, state);
			}
			
			if (n > -1) {
				ItemDelete = true;
			
				if (a2 == -1) {
					//stateに関わらず最初に見つかったアイテムを削除
					n = Gm.PC[CastChar].deleteItem2(change, 2, -1);
					
					if (n > -1 && (CastKind == 3 || CastKind == 5)) {
						//アイテムが消えた場合はKindの値を調整
						if (n == Kind) {
							//使っているアイテムだった場合
							ItemChange = true;
						} else if (n < Kind) {
							//持ち物欄の手前だった場合
							//持ち物欄が前に詰まるので位置を一つ前にずらす
							Kind--;
						}
					}
				} else {
					if (a2 == -2) {
						//ランダムのアイテム番号を取得
						String[] a3 = Gm.getCmNum(Gm.replaceStr(data[3], "\\.", ",")).split(",");
						int a4 = Gm.dice(1, a3.length);
						// Index a4 - 1 expects the roll to start at 1.
						a2 = Integer.parseInt(a3[a4 - 1]);
					}
					
					//アイテム差し替え
					int towNum = Gm.itemNumCheck(a2);
					
					Gm.PC[CastChar].setValue("item", n, towNum);
					boolean towDecided = false;
					if (Gm.ITEM[towNum].DECIDED == 0) {
						if (Gm.ITEM_DECIDED) towDecided = true;
					} else if (Gm.ITEM[towNum].DECIDED == 1) {
						towDecided = true;
					}
					if (towDecided) Gm.setValueBoolean("itemFlag", towNum, true);
					Gm.PC[CastChar].setValue("itemDecided", n, towDecided ? 1 : 0);
					// The replaced or combined item starts unequipped.
					Gm.PC[CastChar].setValue("equip", n, 0);
				}
			}
		} else if (effect == 25) {
			//effect 25 アイテムを合成
			//dat2 = {
			//0:item name
			//1:effect name
			//2:合成するアイテム1
			//3:合成するアイテム2
			//4:合成先アイテム
			//5:アイテムの状態
			//}
			
			if (CastKind == 1) return false;
			if (Gm.DEBUG && Gm.FRAME.DebugView) System.out.println("[SpellEffect] synthesis item");
			
			int a1		 = Integer.parseInt(data[2]);
			int a2		 = Integer.parseInt(data[3]);
			int a3		 = Integer.parseInt(data[4]);
			if (a1 < 0 || a2 < 0 || a3 < 0) return false;
			pass = true;
				
			a1 = Gm.itemNumCheck(a1);//合成するアイテム1
			a2 = Gm.itemNumCheck(a2);//合成するアイテム2
			a3 = Gm.itemNumCheck(a3);//合成されるアイテム
			int a3Decided = 0;
			if (Gm.ITEM[a3].DECIDED == 0) {
				if (Gm.ITEM_DECIDED) a3Decided = 1;
			} else if (Gm.ITEM[a3].DECIDED == 1) {
				a3Decided = 1;
			}
			
			int state 	 = Integer.parseInt(data[5]);
			
			//合成に必要なアイテムが揃っているかを調べる
			boolean bln = false;
			if (CastKind == 3 || CastKind == 5) {
				//使用中のアイテムが合成元の場合
				if (Lv == a1) {
					if (Gm.PARTY[party].haveItemNum(a2, state) > 0) {
						bln = true;
						ItemChange = true;
					}
				} else if (Lv == a2) {
					if (Gm.PARTY[party].haveItemNum(a1, state) > 0) {
						bln = true;
						ItemChange = true;
					}
				}
			}
			
			// Combining an item with itself needs two copies. bln is only ever set true here, so a
			// match from the in-use check above still stands.
			if (a1 == a2) {
				if (Gm.PARTY[party].haveItemNum(a1, state) > 1) {
					bln = true;
				}
			} else {
				if (Gm.PARTY[party].haveItemNum(a1, state) > 0 &&
					Gm.PARTY[party].haveItemNum(a2, state) > 0) bln = true;
						
			}
			
			if (bln) {	
				if (CastKind == 3 || CastKind == 5) {
					if (Lv == a1) {
						//呪文を唱えた人の所持アイテムから，２番目のアイテムを消去
						int e = Gm.PC[CastChar].deleteItem2(a2, state, Kind);
						if (e > -1) {
							//同じものがあってそこで排除された場合
							if (e < Kind) Kind--;
						} else {
							//パーティー全体から削除
							Gm.PARTY[party].deleteItem(a2, state);
						}
						
						if (a3Decided == 1) Gm.setValueBoolean("itemFlag", a3, true);
						
						//使用中のアイテムの位置を合成先アイテムに差し替え
						Gm.PC[CastChar].setValue("item", Kind, a3);
						Gm.PC[CastChar].setValue("itemDecided", Kind, a3Decided);
						//装備は一旦外す
						Gm.PC[CastChar].setValue("equip", Kind, 0);
						ItemDelete = true;
					} else if (Lv == a2) {
						//同上
						int e = Gm.PC[CastChar].deleteItem2(a1, state, Kind);
						if (e > -1) {
							//同じものがあってそこで排除された場合
							if (e < Kind) Kind--;
						} else {
							//パーティー全体から削除
							Gm.PARTY[party].deleteItem(a1, state);
						}
						
						if (a3Decided == 1) Gm.setValueBoolean("itemFlag", a3, true);
						
						Gm.PC[CastChar].setValue("item", Kind, a3);
						Gm.PC[CastChar].setValue("itemDecided", Kind, a3Decided);
						Gm.PC[CastChar].setValue("equip", Kind, 0);
						ItemDelete = true;
					} else {
						if (!Gm.PC[CastChar].deleteItem2(a1, state))
							Gm.PARTY[party].deleteItem(a1, state);
						if (!Gm.PC[CastChar].deleteItem2(a2, state))
							Gm.PARTY[party].deleteItem(a2, state);
						if (!Gm.PC[CastChar].putItem(a3, a3Decided)) {
							Gm.PARTY[party].putItem(a3, a3Decided);
							if (a3Decided == 1) Gm.setValueBoolean("itemFlag", a3, true);
						}
						ItemDelete = true;
					}
				} else {
					if (CastChar > -1) {
						if (!Gm.PC[CastChar].deleteItem2(a1, state))
							Gm.PARTY[party].deleteItem(a1, state);
						if (!Gm.PC[CastChar].deleteItem2(a2, state))
							Gm.PARTY[party].deleteItem(a2, state);
						if (!Gm.PC[CastChar].putItem(a3, a3Decided)) {
							Gm.PARTY[party].putItem(a3, a3Decided);
							if (a3Decided == 1) Gm.setValueBoolean("itemFlag", a3, true);
						}
						ItemDelete = true;
					} else {
						Gm.PARTY[party].deleteItem(a1, state);
						Gm.PARTY[party].deleteItem(a2, state);
						Gm.PARTY[party].putItem(a3, a3Decided);
						if (a3Decided == 1) Gm.setValueBoolean("itemFlag", a3, true);
						ItemDelete = true;
					}
				}
			}
		} else if (effect == 80) {
			//effect 80 パーティーにかかっている現在の魔法効果の消去，加持
			//dat2 = {
			//0:item name
			//1:effect name
			//2:カテゴリごとの除去設定
			//3:一時HPの除去設定（0:tmpHp）
			//}
			if (Gm.DEBUG && Gm.FRAME.DebugView) System.out.println("[SpellEffect] clear party spell effect");
				
			// Each character of data[2] picks a category, and the checks are separate ifs, so
			// several can apply at once. For example, "05a" clears protect, vision and the
			// locked-door pair together.
			if (data[2].indexOf("0") > -1) {
				Gm.PARTY[party].setValue("protect", 0);
				Gm.PARTY[party].setValue("acPlus", 0);
			} if (data[2].indexOf("1") > -1) {
				Gm.PARTY[party].setValue("hitRate", 0);
				Gm.PARTY[party].setValue("hitPlus", 0);
			} if (data[2].indexOf("2") > -1) {
				Gm.PARTY[party].setValue("spellCancelRate", 0);
				Gm.PARTY[party].setValue("spellCancelPlus", 0);
			} if (data[2].indexOf("3") > -1) {
				Gm.PARTY[party].setValue("spellResist", 0);
				Gm.PARTY[party].setValue("sResistPlus", 0);
			} if (data[2].indexOf("4") > -1) {
				Gm.PARTY[party].setValue("breathResist", 0);
				Gm.PARTY[party].setValue("bResistPlus", 0);
			} if (data[2].indexOf("5") > -1) {
				//5:vision
				Gm.PARTY[party].setValue("vision", 0);
				
				Gm.PARTY[party].setValueBoolean("light", false);
				
				//フロアが明るい場合は視界を設定し直す
				if (Gm.DUNGEON.getValueBoolean("light", Gm.DUNGEON.getValue("dFloor"))) {
					// On a lit floor, vision is set back to the floor's lit value.
					Gm.PARTY[party].setValue("vision", -1002);
				}
			} if (data[2].indexOf("6") > -1) {
				//6:levitate
				Gm.PARTY[party].setValue("flying", 0);
				Gm.PARTY[party].setValueStr("flyingEffect", "");
			} if (data[2].indexOf("7") > -1) {
				Gm.PARTY[party].setValue("identifyCount", 0);
				Gm.PARTY[party].setValue("identify", 0);
			} if (data[2].indexOf("8") > -1) {
				Gm.PARTY[party].setValue("preemptiveCount", 0);
				Gm.PARTY[party].setValue("preemptive", 0);
			} if (data[2].indexOf("9") > -1) {
				Gm.PARTY[party].setValue("secretDoorRate", 0);
				Gm.PARTY[party].setValue("secretDoor", 0);
			} if (data[2].indexOf("a") > -1) {
				Gm.PARTY[party].setValue("lockedDoorRate", 0);
				Gm.PARTY[party].setValue("lockedDoor", 0);
			} if (data[2].indexOf("b") > -1) {
				Gm.PARTY[party].setValue("healRate", 0);
				Gm.PARTY[party].setValue("healPlus", 0);
			} if (data[2].indexOf("c") > -1) {
				for (int i = 0; i < Gm.ABILITY.length; i++) {
					Gm.PARTY[party].setValue("abiRate", i, 0);
					Gm.PARTY[party].setValue("abiPlus", i, 0);
				}
			} if (data[2].indexOf("d") > -1) {
				Gm.PARTY[party].setValue("encounterRate", 0);
				Gm.PARTY[party].setValue("encounterPlus", 0);
			} if (data[2].indexOf("e") > -1) {
				Gm.PARTY[party].setValue("addDmgRate", 0);
				Gm.PARTY[party].setValue("addDmgPlus", 0);
			}
			
			//tmpHp
			if (data[3].indexOf("0") > -1) {
				Gm.PARTY[party].setValue("tmpHpRate", 0);
				Gm.PARTY[party].setValue("tmpHp", 0);
				
				Gm.PARTY[party].check();
			}
		} else if (effect == 100) {
			//effect 100 視界・照明
			//dat2 = {
			//0:item name
			//1:effect name
			//2:視界，明るさ
			//}
				
			if (CastKind == 1) return false;
			pass = true;
			if (Gm.DEBUG && Gm.FRAME.DebugView) System.out.println("[SpellEffect] light");
			int a1 = Integer.parseInt(data[2]);
			Gm.PARTY[party].setValue("vision", a1);
			Gm.PARTY[party].setValueBoolean("light", true);
		} else if (effect == 101) {
			//effect 101 パーティーの水中飛行状態
			//dat2 = {
			//0:item name
			//1:effect name
			//2:飛行の状態を示す文字列
			//3:飛行状態の値
			//}
			
			if (CastKind == 1) return false;
			pass = true;
			if (Gm.DEBUG && Gm.FRAME.DebugView) System.out.println("[SpellEffect] flying");
			int a1 = Integer.parseInt(data[3]);
			Gm.PARTY[party].setValue("flying", a1);
			Gm.PARTY[party].setValueStr("flyingEffect", data[2]);
		} else if (effect == 102 || effect == 103
				|| effect == 104 || effect == 105 || effect == 106) {
			//effect 102 パーティーのモンスター感知率を直接補正
			//effect 103 パーティーの先制攻撃率を直接補正
			//effect 104 パーティーの隠し扉検出率を直接補正
			//effect 105 パーティーの鍵開け率を直接補正
			//effect 106 パーティーの遭遇率を直接補正
			
			//dat2 = {
			//0:item name
			//1:effect name
			//2:補正式
			//3:回数
			//}
			
			if (CastKind == 1) return false;
			if (Gm.DEBUG && Gm.FRAME.DebugView) {
				if (effect == 102) {
					System.out.println("[SpellEffect] identify monster");
				} else if (effect == 103) {
					System.out.println("[SpellEffect] correct preemptive attack rate");
				} else if (effect == 104) {
					System.out.println("[SpellEffect] correct secret door find rate");
				} else if (effect == 105) {
					System.out.println("[SpellEffect] correct pick rate");
				} else if (effect == 106) {
					System.out.println("[SpellEffect] correct encounter rate");
				}
			}
			
			pass = true;
				
			data = replaceMyAndTarget(data, "2", "pc.", "pc2.");
			
			// Puts the current floor's dungeon encounter rate into the formula, so data[2] can
			// refer to "encounterRate".
			if (effect == 106) {
				int party2 = Gm.getActiveParty();
				int floor = Gm.PARTY[party2].getValue("floor");
				
				//ダンジョンの遭遇率からもとめる
				String s = Gm.DUNGEON.getValueStr("encounterRate", floor);
				int i = (int) Gm.strCalculation(s);
				data[2] = Gm.replaceStr(data[2], "encounterRate", String.valueOf(i));
			}
			
			int rate = Gm.pcCalculation(data[2], CastChar);
			int count = Integer.parseInt(data[3]);
			
			if (effect == 102) {
				Gm.PARTY[party].setValue("identifyCount", count);
				Gm.PARTY[party].setValue("identify", rate);//新しい値を代入する
			} else if (effect == 103) {
				Gm.PARTY[party].setValue("preemptiveCount", count);
				Gm.PARTY[party].setValue("preemptive", rate);
			} else if (effect == 104) {
				// The count goes into the *Rate key and the value into the other key. Effect 80
				// clears these same pairs, so keep both in step.
				Gm.PARTY[party].setValue("secretDoorRate", count);
				Gm.PARTY[party].setValue("secretDoor", rate);
			} else if (effect == 105) {
				Gm.PARTY[party].setValue("lockedDoorRate", count);
				Gm.PARTY[party].setValue("lockedDoor", rate);
			} else if (effect == 106) {
				Gm.PARTY[party].setValue("encounterRate", count);
				Gm.PARTY[party].setValue("encounterPlus", rate);
			}
		} else if (effect == 423) {
			//effect 423 パーティーのダンジョン音楽を変更
			//dat2 = {
			//0:item name
			//1:effect name
			//2:モード（0または1，それ以外は設定なし）
			//3:ファイル名（空白・noneの場合は無し）
			//}
			int mode = Integer.parseInt(data[2]);
			
			// " " or "none" means no file. A mode other than 0 or 1 stores "", which means no
			// party override. Mode 1 with "x" stores "1,x".
			if (data[3].matches(" |none")) data[3] = "";
			
			StringBuffer sb = new StringBuffer();
			
			if (mode == 0) {
				sb.append("0,");
			} else if (mode == 1) {
				sb.append("1,");
			} else {
				data[3] = "";
			}
			
			sb.append(data[3]);
			
			int party2 = Gm.getActiveParty();
			Gm.PARTY[party2].setValueStr("dungeonMusic", sb.toString());
			
			// Only CastKind 4 refreshes the playing music now.
			if (CastKind == 4) {
				//現在の音楽を更新する
				int dn = Gm.PARTY[party2].getValue("dungeonNumber");
				int floor = Gm.PARTY[party2].getValue("floor");
				
				// Precedence is: the set music for this dungeon and floor, then the floor music if
				// enabled, then the dungeon music. A party override wins over all of these.
				String ss = Gm.DUNGEON_NEW_MUSIC[dn][floor];
				if (ss.equals("")) {
					//未設定の場合は既定の値を拾う
					if (Gm.DUNGEON.getValueBoolean("floorMusicCheck", floor)) {
						ss = Gm.DUNGEON.getValueStr("floorMusic", floor);
					} else {
						ss = Gm.DUNGEON.getValueStr("music");
					}
				}
				
				//パーティーごとの設定があるかを最後に検証し、あれば上書き
				String pdm = Gm.PARTY[party2].getValueStr("dungeonMusic");
				if (!pdm.equals("")) {
					// The -1 limit keeps a trailing empty field, so "0," still has index 1.
					String[] ss2 = pdm.split(",", -1);
					ss = ss2[1];
				}
			
				// Replays only when the track differs from the one already playing.
				if (!ss.equals(Gm.SOUND.getValueStr("bgmNow"))) Gm.SOUND.bgmPlay(ss);
			}
		} else if (effect == 424) {
			//effect 424 ダンジョンの音楽を設定またはリセット
			//dat2 = {
			//0:item name
			//1:effect name
			//2:範囲の指定:0:全ダンジョンに設定,1:現在のダンジョンに設定,2:現在の階に設定,3:指定の階に設定,4～7:それぞれのリセット
			//3:ファイル名(無しの場合はnone)
			//4:ダンジョン番号（3,7の場合）
			//5:階の位置（3,7の場合）
			//}
			
			int mode = Integer.parseInt(data[2]);
			// Empty, " " or "none" are stored as "none", which is a non-empty value and overrides
			// the defaults. Resets store "" instead, which falls back to the floor or dungeon
			// music.
			if (data[3].matches("| |none")) data[3] = "none";
			
			// Keeps digits only, so "3F" becomes "3" and "-2" becomes "2". A value with no digits
			// becomes "" and is skipped.
			data[4] = Gm.replaceStr(data[4], "[^0-9]", "");
			data[4] = Gm.replaceStr(data[4], " ", "");
			data[5] = Gm.replaceStr(data[5], "[^0-9]", "");
			data[5] = Gm.replaceStr(data[5], " ", "");
			
			if (mode == 0 || mode == 4) {
				//全ダンジョンへのファイル設定，またはリセット
				for (int i = 0; i < Gm.DUNGEON_MAX; i++) {
					// Number of floors, with no floor 0. Min -3 and max 2 gives 2-(-3)+1 = 6,
					// minus 1 for floor 0, so 5 floors. Min 1 and max 5 gives 5.
					int n = Gm.Dd.FloorMinMax[i][1] - Gm.Dd.FloorMinMax[i][0];
					n++;
					if (Gm.Dd.FloorMinMax[i][0] < 0 && Gm.Dd.FloorMinMax[i][1] > 0) {
						//0階をまたいでいたら-1する
						n--;
					}
					
					for (int j = 0; j < n; j++) {
						if (mode == 0) {
							Gm.setValueStr("dungeonNewMusic", i, j, data[3]);
						} else {
							Gm.setValueStr("dungeonNewMusic", i, j, "");
						}
					}
				}
			} else if (mode == 1 || mode == 5) {
				//現在のダンジョンへのファイル設定，またはリセット
				int party2 = Gm.getActiveParty();
				int dn = Gm.PARTY[party2].getValue("dungeonNumber");
				
				//全階に対して設定するものとする
				int max = Gm.DUNGEON.getValue("floorMinMax", 2);
				// Uses the loaded dungeon's stored floor count, not FloorMinMax.
				for (int i = 0; i < max; i++) {					
					
					if (mode == 1) {
						Gm.setValueStr("dungeonNewMusic", dn, i, data[3]);
					} else {
						Gm.setValueStr("dungeonNewMusic", dn, i, "");
					}
				}
			} else if (mode == 2 || mode == 6) {
				//現在の階へのファイル設定，またはリセット
				int party2 = Gm.getActiveParty();
				int dn = Gm.PARTY[party2].getValue("dungeonNumber");
				int floor = Gm.PARTY[party2].getValue("floor");
				
				if (mode == 2) {
					Gm.setValueStr("dungeonNewMusic", dn, floor, data[3]);
				} else {
					Gm.setValueStr("dungeonNewMusic", dn, floor, "");
				}
			} else if (mode == 3 || mode == 7) {
				//指定のダンジョン・階で指定
				if (!data[4].equals("") && !data[5].equals("")) {
					int n2 = Integer.parseInt(data[4]);//ダンジョン番号
					int n3 = Integer.parseInt(data[5]);//階
					int max;
					
					if (n2 >= 0 && n2 < Gm.DUNGEON_MAX) {
						max = Gm.Dd.FloorMinMax[n2][1] - Gm.Dd.FloorMinMax[n2][0];
						max++;
						if (Gm.Dd.FloorMinMax[n2][0] < 0 && Gm.Dd.FloorMinMax[n2][1] > 0) {
							//0階をまたいでいたら-1する
							max--;
						}
					} else {
						n2 = -1;
						max = -1;
					}
					// The floor is a 0-based index below max. Out-of-range dungeon or floor values
					// change nothing.
					if (n3 < 0 || n3 >= max) n3 = -1;
					
					if (n2 > -1 && n3 > -1) {
						if (mode == 3) {
							Gm.setValueStr("dungeonNewMusic", n2, n3, data[3]);
						} else {
							Gm.setValueStr("dungeonNewMusic", n2, n3, "");
						}
					}
				}
			}
			
			if (CastKind == 4) {
				//現在の音楽を更新する
				int party2 = Gm.getActiveParty();
				int dn = Gm.PARTY[party2].getValue("dungeonNumber");
				int floor = Gm.PARTY[party2].getValue("floor");
				
				String ss = Gm.DUNGEON_NEW_MUSIC[dn][floor];
				if (ss.equals("")) {
					//未設定の場合は既定の値を拾う
					if (Gm.DUNGEON.getValueBoolean("floorMusicCheck", floor)) {
						ss = Gm.DUNGEON.getValueStr("floorMusic", floor);
					} else {
						ss = Gm.DUNGEON.getValueStr("music");
					}
				}
				
				//パーティーごとの設定があるかを最後に検証し、あれば上書き
				String pdm = Gm.PARTY[party2].getValueStr("dungeonMusic");
				if (!pdm.equals("")) ss = pdm.split(",", -1)[1];
				
				if (!ss.equals(Gm.SOUND.getValueStr("bgmNow"))) Gm.SOUND.bgmPlay(ss);
			}
		} else if (effect == 426) {
			//effect 426 ストック相場補正
			//dat2 = {
			//0:item name
			//1:effect name
			//2:補正値(符号つき)
			//3:対象アイテム，-1だと対象なし
			//}
			
			if (Gm.DEBUG && Gm.FRAME.DebugView) System.out.println("[SpellEffect] control stock");
			
			int a1 = Integer.parseInt(data[2]);//補正値
			
			// A value of "-1" or a zero adjustment does nothing. Item numbers may be separated by
			// ".".
			if (!data[3].equals("-1") && a1 != 0) {
				String[] ss = Gm.getCmNum(Gm.replaceStr(data[3], "\\.", ",")).split(",");//対象アイテム
				for (int i = 0; i < ss.length; i++) {
					// Item numbers are used as direct indexes here, without itemNumCheck.
					ItemModel im = Gm.ITEM[Integer.parseInt(ss[i])];
					if (im.PRICE <= 0L) continue; //価格のないアイテムは相場対象外
					if (!im.STOCK_OK) continue;//ストック対象でないアイテムには反映させない
					
					byte stock = im.getValue("stock");
					// A stock of 120 is raised from 100, not from 120. Stock 120 with a1 = +10
					// gives 110; stock 115 with +10 gives 125, which is clamped to 120.
					if (stock == 120) {
						//120は100として扱う
						stock = 100;
					}
					int st = stock + a1;
					//0～120の範囲に収める
					if (st < 0) {
						st = 0;
					} else if (st > 120) {
						st = 120;
					}
					im.setValue("stock", (byte) st);
				}
			}
		}
		
		return pass;
	}
	
}
