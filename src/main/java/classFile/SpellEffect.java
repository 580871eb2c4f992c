/*
 * Applies a spell, item or dungeon-event effect, shows or returns the outcome, then handles keys
 * for any follow-up screen. spellEffect resets the per-cast fields and walks the numbered effect
 * entries. It hands item, party and music effects to spellEffectOthers, and aims damage or healing
 * through getPcTarget or getMonsterTarget with cached cancel rolls. spellEffect2 breaks or redraws
 * the used item, opens the screen LocationView names, and in battle returns per-target results
 * joined by "<->". keyPress and selectAction read the state a cast leaves (LocationView, SelAry,
 * LocationNow, SpellData, Stack, MapFloor), so a cast must come first.
 */
package classFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SpellEffect class is that process of the spell effect. 
 * <p>
 * This class handles the key input while a spell or an item effect is in progress. 
 */
public class SpellEffect {
	/**
	 * Every data lookup, draw call and party update in this class goes through Gm, which the
	 * constructor stores and nothing replaces.
	 */
	private GameMode Gm; 											// GameMode class
	/**
	 * Set true when a cast starts, cleared when a follow-up screen hands keys to a selection list,
	 * and set again by selectAction once a floor or person is picked; getSpellMode returns it.
	 */
	private boolean SpellMode = false;							// spellMode
	/**
	 * Recomputed by each cast: true only when a non-monster caster acts in the field and the data
	 * target is 1. spellEffect2 then switches to a PC selection mode, and keyPress uses it to
	 * decide whether another cast on a chosen PC is affordable.
	 */
	private boolean PcSel;										// PcNumSel
	/**
	 * Read only in keyPress, where it is tested before PcSel when choosing the mode to return to
	 * after a plain cast.
	 */
	private boolean PcSel2;										// PcNumSel2
	/**
	 * Reset to true by each cast and cleared by any effect that takes hold, so a cast whose
	 * effects all skip ends with the FIZZLE message in spellEffect2 or keyPress.
	 */
	private boolean Fizzle;										// spell was failed
	/**
	 * Built when the locate map opens, one flag per floor index: true when the floor has at least
	 * one checked space, with the current floor forced true. The map's arrow keys only land on
	 * true floors.
	 */
	private boolean[] MapFloor;								// floor of the map which can be displayed
	/**
	 * 1 in the field and 2 in battle; keyPress only handles keys when it is 1, and battle casts
	 * return a result string instead of drawing.
	 */
	private int UseSituation;									// situation where the spell is used
	/**
	 * Branches test 3 and 5 together because in both the item in use sits at inventory slot Kind
	 * of the caster, which effects must keep in step when they delete entries.
	 */
	private int CastKind;										// 0: spell, others: item (4: event)
	/**
	 * A PC number for PC spells and items, row*10+column for a monster spell, and -1 for an event,
	 * which sends item effects to the party bag instead of a PC.
	 */
	private int CastChar;										// caster
	/**
	 * Set when an effect removes or replaces an inventory entry; spellEffect2 then redraws the
	 * caster's item list in the field.
	 */
	private boolean ItemDelete;//魔法の効果でアイテムを消した
	/**
	 * Set when the in-use slot itself is replaced or emptied by an effect, so spellEffect2 skips
	 * the break roll that would otherwise act on whatever now sits at slot Kind.
	 */
	private boolean ItemChange; //魔法の効果でアイテムを変えた
	/**
	 * For a PC spell the realm; for an item the inventory slot being used. Effects that delete an
	 * entry in front of that slot decrement it, so it keeps naming the same item.
	 */
	private int Kind;											// kind of spell(or item)
	/**
	 * For items this carries the item number: ITEM[Lv] supplies the break chance, and effects 24
	 * and 25 compare Lv with their item numbers to spot the item in use.
	 */
	private int Lv;											// level of spell
	
	/**
	 * Captured by spellEffect2 when a location view opens, from the dungeon's dFloor, dX, dY and
	 * dDirection; keyPress compares index 0 with the destination to know whether the floor
	 * changed.
	 */
	private int[] SelAry;										// floor, x, y and cursor of the starting location
	/**
	 * 0 none, 1 locate view, 2 teleport destination, 3 find-whom list, 4 field warp already made.
	 * Effect 3 sets it from data and a field teleport sets 4; spellEffect2, keyPress and
	 * selectAction branch on it.
	 */
	private int LocationView;									// location view state
	/**
	 * Indexes 0 to 2 are floor, x and y of the destination. In the text offset screen they start
	 * as offsets from SelAry, index 3 is the selected row (2 x, 3 y, 4 floor) and index 4 the
	 * widest direction label.
	 */
	private int[] LocationNow;									// current location
	/**
	 * Three flags copied from effect 3's data: [0] 1 limits the choice to the current floor, [1] 1
	 * picks a random destination, [2] 1 drops the need for a checked space. A dungeon with one
	 * floor forces [0] to 1.
	 */
	private int[] SpellData;
	/**
	 * True outside battle; then both cancel checks return false without rolling.
	 */
	private boolean NotSpellCancel;
	/**
	 * Per party slot: 0 not rolled, 1 roll failed, 2 cancelled. Caching the first roll gives every
	 * damage effect of one cast the same outcome for that PC, and spellEffect2 reports slots at 2
	 * with no other result as "<>cancel".
	 */
	private int[] SpellCancelPc;
	/**
	 * The same cache per monster, indexed [row][column] of the 4 by 9 battle grid.
	 */
	private int[][] SpellCancelMonster;

	/**
	 * Which spell of the monster's realm and level is cast; it forms the last part of the data
	 * key. reset() sets it back to -1.
	 */
	public int MonsterSpell = -1;								// monster spell

	/**
	 * Which PC spell of the realm and level is cast; it forms the last part of the data key and
	 * indexes SPELL_CONSUMPTION_MP. reset() sets it back to -1.
	 */
	public int SpellNum = -1;									// spell number

	/**
	 * Only stores Gm; the other fields are not usable until spellEffect has run.
	 */
	public SpellEffect(GameMode gm) {
		Gm = gm;
	}

	/**
	 * The cast entry. useSituation 1: field, 2: battle. castKind 0: PC spell (kind realm, lv level,
	 * SpellNum its place), 1: monster spell (castChar row*10+column, MonsterSpell its place), 3: item
	 * (kind bag slot, lv item number), 4: dungeon event (castChar -1, lv the item), 5: item used at
	 * an event's item prompt. Pays the MP of a PC spell, applies each effect in order and returns
	 * spellEffect2(...).
	 */
	public String spellEffect(int useSituation, int castKind, int castChar, int kind, int lv, int pcCastTarget, boolean retryFlag) {
		// One instance serves every cast, so each field below is reset here; leftovers from the
		// previous cast would otherwise steer the follow-up screens.
		UseSituation = useSituation;
		CastKind = castKind;
		CastChar = castChar;
		Kind = kind;
		Lv = lv;
		SpellMode = true;
		LocationView = 0;
		SpellData = new int[3];
		Fizzle = true;
		ItemDelete = false;
		ItemChange = false;
		// Outside battle (useSituation other than 2) spell cancel is switched off.
		NotSpellCancel = useSituation != 2;
		// Fresh cancel caches per cast, so a roll from one cast never carries into the next.
		SpellCancelPc = new int[Gm.PARTY_MEMBER_MAX];
		SpellCancelMonster = new int[4][9];
		int partyNum = Gm.getActiveParty();

		//呪文またはアイテム
		String key;
		// Spell effects are read under spell.<realm>.<level>.<place>. and item effects under
		// item.<item number>.; for example a PC spell with kind 2, lv 3 and SpellNum 1 reads keys
		// beginning spell.2.3.1. Casts 3, 4 and 5 all use the item form with lv as the item.
		if (castKind == 0 || castKind == 1) {
			key = "spell." + kind + "." + lv + "." + (castKind == 0 ? SpellNum : MonsterSpell) + ".";
		} else {
			key = "item." + lv + ".";
		}
		// The data target number chooses who is hit; getPcTarget and getMonsterTarget read it
		// differently for PC and monster casters.
		int target = Gm.getDataInt(key + "target");
		PcSel = castKind != 1 && useSituation == 1 && target == 1;
		if (castKind == 0) {
			//MP消費
			int mp = Gm.PC[castChar].getValue("mp", kind, lv);
			// MP of that realm and level is paid before any effect runs, so a spell that fizzles
			// still costs it. The cost is SPELL_CONSUMPTION_MP[kind][lv][SpellNum]; e.g. 3 MP with
			// a cost of 1 leaves 2.
			Gm.PC[castChar].setValue("mp", kind, lv, mp - Gm.SPELL_CONSUMPTION_MP[kind][lv][SpellNum]);
		}

		// Collects "<>heal,<slot>" for each healed party slot; spellEffect2 parses it into the
		// before and after HP lines.
		StringBuffer checkStr = new StringBuffer();
		// Only effect 6 sets it: 1 when the square ahead is inside the map, 2 when it is not.
		int actionValue = 0;
		// 1 for a teleport left to the caller with its destination in teleStr, 2 for a return;
		// both end up in the result string.
		int teleFlag = 0;
		String teleStr = "";
		// Set by effect 7 and reported to an event caller as "alarm".
		boolean back = false;
		// Result text per cell of the 4 by 9 monster grid, filled by damage and heal effects and
		// joined by spellEffect2.
		StringBuffer[][] monsterBuff = new StringBuffer[4][9];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 9; j++) monsterBuff[i][j] = new StringBuffer();
		}
		StringBuffer[] pcBuff = new StringBuffer[Gm.PARTY_MEMBER_MAX];
		// HP of each party slot before any effect, 0 for an empty slot; the heal report shows it
		// as the value before.
		ArrayList<Integer> spellValueDamage = new ArrayList<Integer>();
		for (int i = 0; i < Gm.PARTY_MEMBER_MAX; i++) {
			pcBuff[i] = new StringBuffer();
			int pc = Gm.PARTY[partyNum].getMember(i);
			spellValueDamage.add(pc > -1 ? Gm.PC[pc].getValue("hp") : 0);
		}
		// Counts each living target reached by damage or heal; when every counted target
		// cancelled, the cast is reported as a fizzle.
		int targetCount = 0;
		int cancelCount = 0;

		// Entries effect.0, effect.1 and on are read in order until the first empty one, so a gap
		// in the numbering ends the list.
		for (int e = 0; !Gm.getData(key + "effect." + e).equals(""); e++) {
			// The -1 limit keeps trailing empty fields, so data[3] exists even when its value is
			// blank.
			String[] data = Gm.getData(key + "effect." + e).split(",", -1);
			// Index 0 holds the effect number and is then replaced with the spell or item name,
			// the layout spellEffectOthers documents.
			int effect = Integer.parseInt(data[0]);
			data[0] = Gm.getData(key + "name");
			// These effects change items, party state, music or stock and go to spellEffectOthers;
			// Fizzle clears only if it returns true.
			if (effect == 22 || effect == 23 || effect == 24 || effect == 25 || effect == 80 || (effect >= 100 && effect <= 106)
					|| effect == 423 || effect == 424 || effect == 426) {
				if (spellEffectOthers(effect, data)) Fizzle = false;
			} else if (effect == 1 || effect == 2) {
				//ダメージ・回復
				// A PC's allies and a monster's foes are the PCs.
				boolean onPc = (castKind == 1) == (target >= 4 && target <= 8);
				// Each hit is stored as "<>damage,<value>" or "<>heal,<value>" in the target's
				// buffer.
				String op = effect == 1 ? "<>damage," : "<>heal,";
				// In the formula at data[2], my. becomes the caster's side and target. the
				// target's; a monster casting on its own side gets monster. for both.
				data = replaceMyAndTarget(data, "2", castKind == 1 ? "monster." : "pc.", onPc ? "pc." : "monster.");
				// A monster caster is resolved to its monster number for the formula; a PC caster
				// passes -1 here and supplies castChar instead.
				int caster = castKind == 1 ? getMonsterNum(castChar) : -1;
				if (onPc) {
					// t is a half-open range of party slots, [t[0], t[1]).
					int[] t = getPcTarget(target, pcCastTarget, partyNum);
					for (int i = t[0]; i < t[1]; i++) {
						int pc = Gm.PARTY[partyNum].getMember(i);
						// Empty slots and PCs with state 4 or more are skipped without counting as
						// targets.
						if (pc < 0 || Gm.PC[pc].getValue("state") >= 4) continue;
						targetCount++;
						// Only a monster's damage spell can be cancelled by a PC, and a cancelling
						// PC counts toward cancelCount instead of taking damage.
						if (effect == 1 && castKind == 1 && spellCancelCheckPc(castChar, pc)) {
							cancelCount++;
							continue;
						}
						// For a monster cast the target PC and the caster monster feed the
						// formula; for a PC cast it is castChar with -1.
						int value = Gm.pcCalculation(data[2], castKind == 1 ? pc : castChar, caster);
						// HP moves by value with no cap in this method; PARTY.check runs once
						// after all targets.
						Gm.PC[pc].setValue("hp", Gm.PC[pc].getValue("hp") + (effect == 1 ? -value : value));
						pcBuff[i].append(op + value);
						// Only heals are recorded in checkStr, keyed by party slot i, since only
						// they get the before and after report.
						if (effect == 2) checkStr.append("<>heal," + i);
						// Any single target reached clears Fizzle, even if other targets cancel.
						Fizzle = false;
					}
					Gm.PARTY[partyNum].check();
				} else {
					// Monster targets are numbered row*10+column; e.g. 23 is row 2, column 3.
					int[] t = getMonsterTarget(target, pcCastTarget);
					for (int i = t[0]; i < t[1]; i++) {
						int m = getMonsterNum(i);
						// Empty cells and monsters with hp at 0 or below are skipped and not
						// counted.
						if (m < 0 || Gm.MONSTER[m].getValue("hp") <= 0) continue;
						targetCount++;
						// Only a damage spell from a PC or item can be cancelled by a monster.
						if (effect == 1 && castKind != 1 && spellCancelCheckMonster(castChar, i)) {
							cancelCount++;
							continue;
						}
						// On monster targets a PC caster pairs castChar with the target monster,
						// and a monster caster passes -1 with its own number.
						int value = Gm.pcCalculation(data[2], castKind == 1 ? -1 : castChar, castKind == 1 ? caster : m);
						int hp = Gm.MONSTER[m].getValue("hp") + (effect == 1 ? -value : value);
						// Healing is capped at hpMax; damage may push hp below 0, which the hp <=
						// 0 test treats as down.
						Gm.MONSTER[m].setValue("hp", Math.min(hp, Gm.MONSTER[m].getValue("hpMax")));
						// Row and column come back out of i, so monsterBuff[2][3] collects results
						// for target 23.
						monsterBuff[i / 10][i % 10].append(op + value);
						Fizzle = false;
					}
				}
			} else if (effect == 3) {
				//位置ロケート
				LocationView = Integer.parseInt(data[2]);
				// Effect 3 data: index 2 becomes LocationView and indexes 3 to 5 fill SpellData;
				// spellEffect2 then opens that view.
				for (int i = 0; i < 3; i++) SpellData[i] = Integer.parseInt(data[3 + i]);
				Fizzle = false;
			} else if (effect == 4) {
				//テレポート
				if (useSituation == 2 || castKind == 4) {
					// In battle or from an event the jump is not made here: teleStr keeps
					// floor,x,y and the result becomes e.g. "teleport3,5,7".
					teleFlag = 1;
					teleStr = data[2] + "," + data[3] + "," + data[4];
				} else {
					// In the field the party moves at once, and LocationView 4 makes spellEffect2
					// redraw the dungeon.
					Gm.PARTY[partyNum].setValue("floor", Integer.parseInt(data[2]));
					Gm.PARTY[partyNum].setValue("x", Integer.parseInt(data[3]));
					Gm.PARTY[partyNum].setValue("y", Integer.parseInt(data[4]));
					LocationView = 4;
				}
				Fizzle = false;
			} else if (effect == 5) {
				//帰還
				teleFlag = 2;
				// A return is only flagged; the caller acts on the "return" tag.
				Fizzle = false;
			} else if (effect == 6) {
				//前方の空間を調べる
				int dir = Gm.DUNGEON.getValue("dDirection");
				// The facing gives the neighbour square: 1 adds 1 to x, 3 subtracts 1, 0 adds 1 to
				// y, 2 subtracts 1. Facing 2 at y 0 gives y -1, outside the map, so actionValue
				// becomes 2.
				int x = Gm.DUNGEON.getValue("dX") + (dir == 1 ? 1 : dir == 3 ? -1 : 0);
				int y = Gm.DUNGEON.getValue("dY") + (dir == 0 ? 1 : dir == 2 ? -1 : 0);
				// Only map bounds are checked, not walls or the square's contents.
				boolean space = x >= 0 && x < Gm.DUNGEON.getValue("width") && y >= 0 && y < Gm.DUNGEON.getValue("height");
				actionValue = space ? 1 : 2;
				Fizzle = false;
			} else if (effect == 7) {
				//警報
				back = true;
				Fizzle = false;
			}
		}
		// A fizzle only when targets were reached and every one cancelled; 3 targets with 3
		// cancels is true, no targets is false.
		boolean fizzle = targetCount > 0 && cancelCount == targetCount;
		// PcSel becomes the PC-selection flag, and castKind == 0 enables the spell cursor
		// adjustment in spellEffect2.
		return spellEffect2(checkStr.toString(), actionValue, retryFlag, teleFlag, teleStr, monsterBuff, partyNum, pcBuff, back,
							fizzle, spellValueDamage, PcSel, castKind == 0);
	}

	/**
	 * Applies one party or item effect. Returns pass, which is true only once an effect gets past
	 * its checks.
	 */
	private boolean spellEffectOthers(int effect, String[] data) {
		// Stays false when an effect returns early on a negative number or a monster caster, which
		// keeps Fizzle set in spellEffect.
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
			//data = {
			//0:item name
			//1:effect name
			//2:入手するアイテム
			//3:入手する個数
			//}
			
			if (Gm.DEBUG && Gm.FRAME.DebugView) System.out.println("[SpellEffect] add item");
			// A negative item number is rejected before itemNumCheck maps it.
			int add	 	 = Integer.parseInt(data[2]);
			if (add < 0) return false;
			add = Gm.itemNumCheck(add);
			int addNum	 = Integer.parseInt(data[3]);
			
			// Whether the item arrives identified: DECIDED 0 follows the global ITEM_DECIDED
			// switch, 1 always, any other value never. Effects 24 and 25 and item breaking repeat
			// this rule.
			int addDecided = 0;
			if (Gm.ITEM[add].DECIDED == 0) {
				if (Gm.ITEM_DECIDED) addDecided = 1;
			} else if (Gm.ITEM[add].DECIDED == 1) {
				addDecided = 1;
			}
		
			// pass is set inside the loop, so a count of 0 adds nothing and leaves pass false.
			for (int i = 0; i < addNum; i++) {
				pass = true;
				// Monster and event casts fill the party bag; a PC caster's own inventory is tried
				// first. When the party bag also refuses a copy, the remaining copies are dropped.
				if (CastKind == 1 || CastChar <= -1) {
					if (Gm.PARTY[party].putItem(add, addDecided) < 0) break;
				} else {
					if (!Gm.PC[CastChar].putItem(add, addDecided)) {
						if (Gm.PARTY[party].putItem(add, addDecided) < 0) {
							break;
						}
					}
				}

				// The item flag is set once per copy added while addDecided is 1.
				if (addDecided == 1) Gm.setValueBoolean("itemFlag", add, true);
			}
		} else if (effect == 23) {
			//effect 23 アイテムを削除
			//data = {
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
			// data[4] is passed to every delete call together with the item number.
			int state 	= Integer.parseInt(data[4]);
			int delNum 	= Integer.parseInt(data[3]);
	
			// Deletes one copy per pass until delNum copies are gone or none is left anywhere.
			for (int i = 0; i < delNum; i++) {
				pass = true;
				boolean cancel = false;
				// For an item in use, deleteItem2 with Kind returns the index it removed; an index
				// in front of Kind shifts the list, so Kind drops by one. E.g. Kind 3 and a copy
				// removed at 1 leaves the used item at 2.
				if (CastKind == 3 || CastKind == 5) {
					//使用中のアイテムの位置を保ったまま削除する
					int e = Gm.PC[CastChar].deleteItem2(del, state, Kind);
					if (e > -1) {
						if (e < Kind) Kind--;
					} else {
						// When the caster has no copy the party bag is searched; finding none
						// there ends the loop.
						if (!Gm.PARTY[party].deleteItem(del, state)) {
							//全ての場所を探してもなかったので抜ける
							cancel = true;
						}
					}
				} else {
					// A PC caster's own items go first, then the party bag; monster and event
					// casts only touch the party bag.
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
				// Stops at the first copy that cannot be found, leaving the rest of the count
				// undone.
				if (cancel) break;
			}
			// Set whenever the loop ran, even if nothing was found, so the list is redrawn either
			// way.
			ItemDelete = true;
		} else if (effect == 24) {
			//effect 24 アイテムを変える
			//data = {
			//0:item name
			//1:effect name
			//2:変えるアイテム番号（単一指定）
			//3:変更後のアイテム番号（空または-1の場合は削除）
			//4:変更する状態
			//}
			if (CastKind == 1 || CastChar <= -1) return false;
			// Reached only with a PC caster, since monster and event casts returned just above.
			if (Gm.DEBUG && Gm.FRAME.DebugView) System.out.println("[SpellEffect] change item");
			
			int change 	 = Integer.parseInt(data[2]);
			if (change < 0) return false;
			pass = true;
			
			int toItem;
			// Any value other than "" or "-1" that contains "." or "-" is a list of candidates for
			// a random pick (toItem = -2). "" or "-1" deletes the item; anything else is a single item
			// number.
			if (!data[3].equals("") && !data[3].equals("-1") && (data[3].indexOf(".") > -1 || data[3].indexOf("-") > -1)) {
				// -2 marks a candidate list for a random pick, e.g. "3.5.7"; a value of exactly
				// "-1" is parsed as -1 and deletes, like the empty string.
				toItem = -2;
			} else if (data[3].equals("")) {
				toItem = -1;
			} else {
				toItem = Integer.parseInt(data[3]);
			}
			
			// The source number is mapped only after the negative check, and the mapped value is
			// what haveItem and the in-use comparison use.
			change = Gm.itemNumCheck(change);
			int state = Integer.parseInt(data[4]);
			int n = -1;
			if (CastKind == 3 || CastKind == 5) {
				// When the item being changed is the one in use, slot Kind is taken directly and
				// ItemChange blocks the later break roll.
				if (Lv == change) {
					n = Kind;
					ItemChange = true;
				} else {
					// Otherwise the caster's inventory is searched for the item in the given
					// state; -1 means no copy and the effect does nothing further.
					n = Gm.PC[CastChar].haveItem(change, state);
				}
			} else {
				n = Gm.PC[CastChar].haveItem(change, state);
			}
			
			if (n > -1) {
				ItemDelete = true;
			
				// On deletion the index returned by deleteItem2, not n, decides how Kind is
				// adjusted below.
				if (toItem == -1) {
					//stateに関わらず最初に見つかったアイテムを削除
					n = Gm.PC[CastChar].deleteItem2(change, 2, -1);
					
					// Removing the used slot sets ItemChange; removing an earlier slot shifts the
					// list left, so Kind moves back one.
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
					if (toItem == -2) {
						//ランダムのアイテム番号を取得
						String[] candidates = Gm.getCmNum(Gm.replaceStr(data[3], "\\.", ",")).split(",");
						// One candidate is chosen with equal weight: "3.5.7" becomes "3,5,7"
						// before getCmNum, and a roll of 2 picks the second entry.
						int pick = Gm.dice(1, candidates.length);
						// Index pick - 1 expects the roll to start at 1.
						toItem = Integer.parseInt(candidates[pick - 1]);
					}
					
					//アイテム差し替え
					int toNum = Gm.itemNumCheck(toItem);
					
					// The slot keeps its position and only its item number changes, so Kind still
					// points at it.
					Gm.PC[CastChar].setValue("item", n, toNum);
					boolean toDecided = false;
					if (Gm.ITEM[toNum].DECIDED == 0) {
						if (Gm.ITEM_DECIDED) toDecided = true;
					} else if (Gm.ITEM[toNum].DECIDED == 1) {
						toDecided = true;
					}
					if (toDecided) Gm.setValueBoolean("itemFlag", toNum, true);
					Gm.PC[CastChar].setValue("itemDecided", n, toDecided ? 1 : 0);
					// The replaced entry is always unequipped.
					Gm.PC[CastChar].setValue("equip", n, 0);
				}
			}
		} else if (effect == 25) {
			//effect 25 アイテムを合成
			//data = {
			//0:item name
			//1:effect name
			//2:合成するアイテム1
			//3:合成するアイテム2
			//4:合成先アイテム
			//5:アイテムの状態
			//}
			
			if (CastKind == 1) return false;
			if (Gm.DEBUG && Gm.FRAME.DebugView) System.out.println("[SpellEffect] synthesis item");
			
			int part1		 = Integer.parseInt(data[2]);
			int part2		 = Integer.parseInt(data[3]);
			int product		 = Integer.parseInt(data[4]);
			// Any negative part or product number rejects the effect before mapping.
			if (part1 < 0 || part2 < 0 || product < 0) return false;
			pass = true;
				
			part1 = Gm.itemNumCheck(part1);//合成するアイテム1
			part2 = Gm.itemNumCheck(part2);//合成するアイテム2
			product = Gm.itemNumCheck(product);//合成されるアイテム
			int productDecided = 0;
			if (Gm.ITEM[product].DECIDED == 0) {
				if (Gm.ITEM_DECIDED) productDecided = 1;
			} else if (Gm.ITEM[product].DECIDED == 1) {
				productDecided = 1;
			}
			
			int state 	 = Integer.parseInt(data[5]);
			
			//合成に必要なアイテムが揃っているかを調べる
			boolean partsFound = false;
			// When the used item is one part, the other must exist in the party in the given
			// state; the used slot is then overwritten by the product, so ItemChange blocks the
			// break roll.
			if (CastKind == 3 || CastKind == 5) {
				//使用中のアイテムが合成元の場合
				if (Lv == part1) {
					if (Gm.PARTY[party].haveItemNum(part2, state) > 0) {
						partsFound = true;
						ItemChange = true;
					}
				} else if (Lv == part2) {
					if (Gm.PARTY[party].haveItemNum(part1, state) > 0) {
						partsFound = true;
						ItemChange = true;
					}
				}
			}
			
			// Combining an item with itself needs two copies. partsFound is only ever set true here, so a
			// match from the in-use check above still stands.
			if (part1 == part2) {
				// Needing more than one copy keeps an item from being combined with itself when
				// only one exists.
				if (Gm.PARTY[party].haveItemNum(part1, state) > 1) {
					partsFound = true;
				}
			} else {
				// Two distinct parts each need one copy anywhere in the party.
				if (Gm.PARTY[party].haveItemNum(part1, state) > 0 &&
					Gm.PARTY[party].haveItemNum(part2, state) > 0) partsFound = true;
						
			}
			
			if (partsFound) {	
				if (CastKind == 3 || CastKind == 5) {
					// The other part is removed from the caster while keeping slot Kind valid, or
					// from the party when the caster has none; the used slot then becomes the
					// product.
					if (Lv == part1) {
						//呪文を唱えた人の所持アイテムから，２番目のアイテムを消去
						int e = Gm.PC[CastChar].deleteItem2(part2, state, Kind);
						if (e > -1) {
							//同じものがあってそこで排除された場合
							if (e < Kind) Kind--;
						} else {
							//パーティー全体から削除
							Gm.PARTY[party].deleteItem(part2, state);
						}
						
						if (productDecided == 1) Gm.setValueBoolean("itemFlag", product, true);
						
						//使用中のアイテムの位置を合成先アイテムに差し替え
						Gm.PC[CastChar].setValue("item", Kind, product);
						// The product's identified state follows the same DECIDED rule, and its
						// equip flag is cleared next.
						Gm.PC[CastChar].setValue("itemDecided", Kind, productDecided);
						//装備は一旦外す
						Gm.PC[CastChar].setValue("equip", Kind, 0);
						ItemDelete = true;
					} else if (Lv == part2) {
						//同上
						int e = Gm.PC[CastChar].deleteItem2(part1, state, Kind);
						if (e > -1) {
							//同じものがあってそこで排除された場合
							if (e < Kind) Kind--;
						} else {
							//パーティー全体から削除
							Gm.PARTY[party].deleteItem(part1, state);
						}
						
						if (productDecided == 1) Gm.setValueBoolean("itemFlag", product, true);
						
						Gm.PC[CastChar].setValue("item", Kind, product);
						Gm.PC[CastChar].setValue("itemDecided", Kind, productDecided);
						Gm.PC[CastChar].setValue("equip", Kind, 0);
						ItemDelete = true;
					} else {
						// Neither part is in use: each is taken from the caster if present, else
						// from the party, and the product goes to the caster or, when that fails,
						// the party.
						if (!Gm.PC[CastChar].deleteItem2(part1, state))
							Gm.PARTY[party].deleteItem(part1, state);
						if (!Gm.PC[CastChar].deleteItem2(part2, state))
							Gm.PARTY[party].deleteItem(part2, state);
						if (!Gm.PC[CastChar].putItem(product, productDecided)) {
							Gm.PARTY[party].putItem(product, productDecided);
						}
						if (productDecided == 1) Gm.setValueBoolean("itemFlag", product, true);
						ItemDelete = true;
					}
				} else {
					// A cast with a PC caster acts like the case above; an event (CastChar -1)
					// works only on the party bag.
					if (CastChar > -1) {
						if (!Gm.PC[CastChar].deleteItem2(part1, state))
							Gm.PARTY[party].deleteItem(part1, state);
						if (!Gm.PC[CastChar].deleteItem2(part2, state))
							Gm.PARTY[party].deleteItem(part2, state);
						if (!Gm.PC[CastChar].putItem(product, productDecided)) {
							Gm.PARTY[party].putItem(product, productDecided);
						}
						if (productDecided == 1) Gm.setValueBoolean("itemFlag", product, true);
						ItemDelete = true;
					} else {
						Gm.PARTY[party].deleteItem(part1, state);
						Gm.PARTY[party].deleteItem(part2, state);
						Gm.PARTY[party].putItem(product, productDecided);
						if (productDecided == 1) Gm.setValueBoolean("itemFlag", product, true);
						ItemDelete = true;
					}
				}
			}
		} else if (effect == 80) {
			//effect 80 パーティーにかかっている現在の魔法効果の消去，加持
			//data = {
			//0:item name
			//1:effect name
			//2:カテゴリごとの除去設定
			//3:一時HPの除去設定（0:tmpHp）
			//}
			if (Gm.DEBUG && Gm.FRAME.DebugView) System.out.println("[SpellEffect] clear party spell effect");
			// Effect 80 always passes, even when data[2] names no category.
			pass = true;
				
			// Each character of data[2] clears one category and the checks are independent ifs,
			// not else-ifs; e.g. "05" clears protection and vision.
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
				
				// After vision is cleared the party light is off; a lit floor restores the lit
				// vision value.
				Gm.PARTY[party].setValueBoolean("light", false);
				
				//フロアが明るい場合は視界を設定し直す
				if (Gm.DUNGEON.getValueBoolean("light", Gm.DUNGEON.getValue("dFloor"))) {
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
				// Rate and plus are zeroed for every ability index.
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
				
				// check() runs only when temporary HP is cleared.
				Gm.PARTY[party].check();
			}
		} else if (effect == 100) {
			//effect 100 視界・照明
			//data = {
			//0:item name
			//1:effect name
			//2:視界，明るさ
			//}
				
			if (CastKind == 1) return false;
			pass = true;
			if (Gm.DEBUG && Gm.FRAME.DebugView) System.out.println("[SpellEffect] light");
			// The given vision value replaces the party's and light is switched on; nothing is
			// added to the old value.
			int vision = Integer.parseInt(data[2]);
			Gm.PARTY[party].setValue("vision", vision);
			Gm.PARTY[party].setValueBoolean("light", true);
		} else if (effect == 101) {
			//effect 101 パーティーの水中飛行状態
			//data = {
			//0:item name
			//1:effect name
			//2:飛行の状態を示す文字列
			//3:飛行状態の値
			//}
			
			if (CastKind == 1) return false;
			pass = true;
			if (Gm.DEBUG && Gm.FRAME.DebugView) System.out.println("[SpellEffect] flying");
			// data[3] is the numeric flying value and data[2] the effect string stored with it.
			int flying = Integer.parseInt(data[3]);
			Gm.PARTY[party].setValue("flying", flying);
			Gm.PARTY[party].setValueStr("flyingEffect", data[2]);
		} else if (effect == 102 || effect == 103
				|| effect == 104 || effect == 105 || effect == 106) {
			//effect 102 パーティーのモンスター感知率を直接補正
			//effect 103 パーティーの先制攻撃率を直接補正
			//effect 104 パーティーの隠し扉検出率を直接補正
			//effect 105 パーティーの鍵開け率を直接補正
			//effect 106 パーティーの遭遇率を直接補正
			
			//data = {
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
				
			// In the formula, my. becomes pc. and target. becomes pc2. before it is evaluated with
			// the caster.
			data = replaceMyAndTarget(data, "2", "pc.", "pc2.");
			
			if (effect == 106) {
				int floor = Gm.PARTY[party].getValue("floor");
				
				//ダンジョンの遭遇率からもとめる
				String s = Gm.DUNGEON.getValueStr("encounterRate", floor);
				// The floor's encounterRate expression is evaluated and its integer result is
				// pasted over the word encounterRate in the formula; with a floor value of 10,
				// "encounterRate/2" becomes "10/2".
				int i = (int) Gm.strCalculation(s);
				data[2] = Gm.replaceStr(data[2], "encounterRate", String.valueOf(i));
			}
			
			int rate = Gm.pcCalculation(data[2], CastChar);
			// The count is taken from data[3] as written, with no formula.
			int count = Integer.parseInt(data[3]);
			
			// The count goes into the first key and the rate into the second; for 104 to 106 the
			// first key is the one ending in Rate, so it holds the count.
			if (effect == 102) {
				Gm.PARTY[party].setValue("identifyCount", count);
				Gm.PARTY[party].setValue("identify", rate);//新しい値を代入する
			} else if (effect == 103) {
				Gm.PARTY[party].setValue("preemptiveCount", count);
				Gm.PARTY[party].setValue("preemptive", rate);
			} else if (effect == 104) {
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
			//data = {
			//0:item name
			//1:effect name
			//2:モード（0または1，それ以外は設定なし）
			//3:ファイル名（空白・noneの場合は無し）
			//}
			int mode = Integer.parseInt(data[2]);
			pass = true;
			
			// A single space or none means no file.
			if (data[3].matches(" |none")) data[3] = "";
			
			StringBuffer sb = new StringBuffer();
			
			// Modes 0 and 1 become a "0," or "1," prefix; any other mode blanks the file too, so
			// the stored value is empty and the party setting is removed.
			if (mode == 0) {
				sb.append("0,");
			} else if (mode == 1) {
				sb.append("1,");
			} else {
				data[3] = "";
			}
			
			sb.append(data[3]);
			
			Gm.PARTY[party].setValueStr("dungeonMusic", sb.toString());
			
			// Only an event cast refreshes the playing music at once.
			if (CastKind == 4) {
				//現在の音楽を更新する
				int dn = Gm.PARTY[party].getValue("dungeonNumber");
				int floor = Gm.PARTY[party].getValue("floor");
				
				// The per-floor override wins; when it is empty, the floor's own music is used if
				// floorMusicCheck is set, otherwise the dungeon's.
				String music = Gm.DUNGEON_NEW_MUSIC[dn][floor];
				if (music.equals("")) {
					//未設定の場合は既定の値を拾う
					if (Gm.DUNGEON.getValueBoolean("floorMusicCheck", floor)) {
						music = Gm.DUNGEON.getValueStr("floorMusic", floor);
					} else {
						music = Gm.DUNGEON.getValueStr("music");
					}
				}
				
				//パーティーごとの設定があるかを最後に検証し、あれば上書き
				String pdm = Gm.PARTY[party].getValueStr("dungeonMusic");
				if (!pdm.equals("")) {
					String[] pdmParts = pdm.split(",", -1);
					music = pdmParts[1];
				}
			
				// Music restarts only when it differs from what is playing.
				if (!music.equals(Gm.SOUND.getValueStr("bgmNow"))) Gm.SOUND.bgmPlay(music);
			}
		} else if (effect == 424) {
			//effect 424 ダンジョンの音楽を設定またはリセット
			//data = {
			//0:item name
			//1:effect name
			//2:範囲の指定:0:全ダンジョンに設定,1:現在のダンジョンに設定,2:現在の階に設定,3:指定の階に設定,4～7:それぞれのリセット
			//3:ファイル名(無しの場合はnone)
			//4:ダンジョン番号（3,7の場合）
			//5:階の位置（3,7の場合）
			//}
			
			int mode = Integer.parseInt(data[2]);
			pass = true;
			// Here an empty, single-space or none name becomes none, unlike effect 423, which uses
			// the empty string.
			if (data[3].matches("| |none")) data[3] = "none";
			
			// Non-digits are stripped from the dungeon and floor fields, so " 3" becomes "3", and
			// a blank stays blank, which makes modes 3 and 7 write nothing.
			data[4] = Gm.replaceStr(data[4], "[^0-9]", "");
			data[4] = Gm.replaceStr(data[4], " ", "");
			data[5] = Gm.replaceStr(data[5], "[^0-9]", "");
			data[5] = Gm.replaceStr(data[5], " ", "");
			
			if (mode == 0 || mode == 4) {
				//全ダンジョンへのファイル設定，またはリセット
				for (int i = 0; i < Gm.DUNGEON_MAX; i++) {
					// Floor count from the dungeon's lowest and highest floor: max - min + 1,
					// minus one when the range spans 0, since there is no floor 0. E.g. -3 and 5
					// give 9, then 8.
					int n = Gm.Dd.FloorMinMax[i][1] - Gm.Dd.FloorMinMax[i][0];
					n++;
					if (Gm.Dd.FloorMinMax[i][0] < 0 && Gm.Dd.FloorMinMax[i][1] > 0) {
						//0階をまたいでいたら-1する
						n--;
					}
					
					// Mode 0 stores the file and mode 4 clears it on every floor index of the
					// dungeon.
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
				int dn = Gm.PARTY[party].getValue("dungeonNumber");
				
				//全階に対して設定するものとする
				int max = Gm.DUNGEON.getValue("floorMinMax", 2);
				// Modes 1 and 5 use the loaded dungeon's floor count (floorMinMax index 2) under
				// the party's dungeon number.
				for (int i = 0; i < max; i++) {					
					
					if (mode == 1) {
						Gm.setValueStr("dungeonNewMusic", dn, i, data[3]);
					} else {
						Gm.setValueStr("dungeonNewMusic", dn, i, "");
					}
				}
			} else if (mode == 2 || mode == 6) {
				//現在の階へのファイル設定，またはリセット
				int dn = Gm.PARTY[party].getValue("dungeonNumber");
				// Modes 2 and 6 touch only the party's current floor.
				int floor = Gm.PARTY[party].getValue("floor");
				
				if (mode == 2) {
					Gm.setValueStr("dungeonNewMusic", dn, floor, data[3]);
				} else {
					Gm.setValueStr("dungeonNewMusic", dn, floor, "");
				}
			} else if (mode == 3 || mode == 7) {
				//指定のダンジョン・階で指定
				if (!data[4].equals("") && !data[5].equals("")) {
					int dungeon = Integer.parseInt(data[4]);//ダンジョン番号
					int floor = Integer.parseInt(data[5]);//階
					int max;
					
					// An out-of-range dungeon or floor becomes -1, and then nothing is written.
					if (dungeon >= 0 && dungeon < Gm.DUNGEON_MAX) {
						max = Gm.Dd.FloorMinMax[dungeon][1] - Gm.Dd.FloorMinMax[dungeon][0];
						max++;
						if (Gm.Dd.FloorMinMax[dungeon][0] < 0 && Gm.Dd.FloorMinMax[dungeon][1] > 0) {
							//0階をまたいでいたら-1する
							max--;
						}
					} else {
						dungeon = -1;
						max = -1;
					}
					// floor here is an index from 0, not a displayed floor number.
					if (floor < 0 || floor >= max) floor = -1;
					
					if (dungeon > -1 && floor > -1) {
						if (mode == 3) {
							Gm.setValueStr("dungeonNewMusic", dungeon, floor, data[3]);
						} else {
							Gm.setValueStr("dungeonNewMusic", dungeon, floor, "");
						}
					}
				}
			}
			
			// The same refresh as effect 423, so an event hears the new setting at once.
			if (CastKind == 4) {
				//現在の音楽を更新する
				int dn = Gm.PARTY[party].getValue("dungeonNumber");
				int floor = Gm.PARTY[party].getValue("floor");
				
				String music = Gm.DUNGEON_NEW_MUSIC[dn][floor];
				if (music.equals("")) {
					//未設定の場合は既定の値を拾う
					if (Gm.DUNGEON.getValueBoolean("floorMusicCheck", floor)) {
						music = Gm.DUNGEON.getValueStr("floorMusic", floor);
					} else {
						music = Gm.DUNGEON.getValueStr("music");
					}
				}
				
				//パーティーごとの設定があるかを最後に検証し、あれば上書き
				String pdm = Gm.PARTY[party].getValueStr("dungeonMusic");
				if (!pdm.equals("")) music = pdm.split(",", -1)[1];
				
				if (!music.equals(Gm.SOUND.getValueStr("bgmNow"))) Gm.SOUND.bgmPlay(music);
			}
		} else if (effect == 426) {
			//effect 426 ストック相場補正
			//data = {
			//0:item name
			//1:effect name
			//2:補正値(符号つき)
			//3:対象アイテム，-1だと対象なし
			//}
			
			if (Gm.DEBUG && Gm.FRAME.DebugView) System.out.println("[SpellEffect] control stock");
			
			int adjust = Integer.parseInt(data[2]);//補正値
			
			// A target of -1 or an adjustment of 0 leaves all stock untouched and pass false.
			if (!data[3].equals("-1") && adjust != 0) {
				// Items are listed with dots, e.g. "3.5", and turned into a comma list before
				// getCmNum.
				String[] items = Gm.getCmNum(Gm.replaceStr(data[3], "\\.", ",")).split(",");//対象アイテム
				for (int i = 0; i < items.length; i++) {
					ItemModel im = Gm.ITEM[Integer.parseInt(items[i])];
					// Items without a price or not STOCK_OK are skipped.
					if (im.PRICE <= 0L) continue; //価格のないアイテムは相場対象外
					if (!im.STOCK_OK) continue;//ストック対象でないアイテムには反映させない
					
					byte stock = im.getValue("stock");
					// A stock of 120 is raised from 100, not from 120. Stock 120 with adjust = +10
					// gives 110; stock 115 with +10 gives 125, which is clamped to 120.
					if (stock == 120) {
						//120は100として扱う
						stock = 100;
					}
					// The sum is kept in an int and clamped to 0..120 before the byte cast; 100
					// with -30 gives 70, and 10 with -30 gives 0.
					int st = stock + adjust;
					//0～120の範囲に収める
					if (st < 0) {
						st = 0;
					} else if (st > 120) {
						st = 120;
					}
					im.setValue("stock", (byte) st);
					// pass becomes true only when at least one item's stock was written.
					pass = true;
				}
			}
		}
		
		return pass;
	}

	//スペルシーン 2
	private String spellEffect2(String checkStr, int actionValue, boolean retryFlag, int teleFlag, String teleStr,
								StringBuffer[][] monsterBuff, int partyNum, StringBuffer[] pcBuff, boolean back,
								boolean fizzle, ArrayList<Integer> spellValueDamage, boolean pcTargetFlag, boolean targetAdjustFlag) {
		MainPanel MP = Gm.FRAME.MP;
		// Starts with the heal records, which stay as the field result unless a later branch
		// replaces them.
		StringBuffer retStr = new StringBuffer(checkStr);

		//持ち物が壊れる場合
		//位置ロケートの場合にもこちら
		if (CastKind == 3 || CastKind == 5) {
			// A used item breaks when BREAK_PROB is at least the d100 roll, so a larger BREAK_PROB
			// breaks more often. The roll is skipped when ItemChange shows slot Kind already holds
			// something else.
			if (Gm.ITEM[Lv].BREAK_PROB >= Gm.dice(1, 100) && !ItemChange) {
				int brokenItemKind = Gm.ITEM[Lv].BROKEN_ITEM;
				// BROKEN_ITEM -1 removes the item; any other value turns slot Kind into that item,
				// keeping its position.
				if (brokenItemKind == -1) {
					//持ち物システムから外す
					Gm.PC[CastChar].deleteItem(Kind);
					// For an item used at an event prompt, each entry of the dungeon stack is
					// lowered by one after the removal.
					if (CastKind == 5) {
						//location持ち物
						int stackLength = Gm.DUNGEON.getStackLength();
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
					// The broken form's identified state follows the same DECIDED rule as gained
					// items, and it is unequipped.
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
				ItemDelete = true;
				}
			// After any removal or change in the field, the caster's list is rebuilt so the cursor
			// and lines match the new inventory.
			if (ItemDelete) {
				if (UseSituation == 1) {
					StringBuffer itemLine = new StringBuffer();
					int itemNum = Gm.PC[CastChar].getItemNum();
					if (itemNum > 0) {
						// Kind is clamped to the last slot, e.g. 4 with 3 items left becomes 2.
						if (Kind >= itemNum) Kind = itemNum - 1;
						for (int i = 0; i < itemNum; i++) {
							if (i > 0) itemLine.append("<br>");
							itemLine.append(Gm.PC[CastChar].getItemStr(i));
						}
					} else {
						// An empty inventory is drawn as one blank line of width 25, with cursor
						// -1.
						itemNum = 1;
						itemLine = new StringBuffer(MP.strLengthFitBack("", 25));
					}

					//持ち物表示最大数
					int itemMaxNum = Gm.PC[CastChar].getValue("itemMaxNum");
					//空白行を追加
					for (int i = itemNum; i < itemMaxNum; i++) {
						// Lines are padded with blanks up to itemMaxNum; 3 items and a maximum of
						// 8 give 5 blank lines.
						itemLine.append("<br> ");
					}
					String itemLineStr = itemLine.toString();
					MP.clear("text");
					//itemComment
					if (Gm.HELP_COMMENT) {
						// With HELP_COMMENT the list uses the help layout, and a help link for the
						// selected item is set unless a PC is about to be chosen.
						int pcNum = Gm.PC[CastChar].getItemNum();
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
						if (Gm.PC[CastChar].getItemNum() == 0) {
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
				// The spell sound plays only for PC spells and inventory items.
				Gm.SOUND.sePlay("spell");
			}
			int mapID = Gm.DUNGEON.getValue("dFloor");
			int mapPosX = Gm.DUNGEON.getValue("dX");
			int mapPosY = Gm.DUNGEON.getValue("dY");
			int mapDir = Gm.DUNGEON.getValue("dDirection");
			// The starting floor, x, y and direction are saved before any view moves the displayed
			// map.
			SelAry = new int[4];
			SelAry[0] = mapID;
			SelAry[1] = mapPosX;
			SelAry[2] = mapPosY;
			SelAry[3] = mapDir;
			//スペル位置ロケート地図
			if (LocationView == 1) {
				// With mapView the locate effect shows the map; otherwise it prints facing,
				// coordinates and floor as text.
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
					// Floors are scanned from the top; a floor counts once any square is checked,
					// and the early breaks skip the rest of its squares.
					int floorCount = Gm.DUNGEON.getValue("floorMinMax", 2);
					MapFloor = new boolean[floorCount];
					int mapWidth = Gm.DUNGEON.getValue("width");
					int mapHeight = Gm.DUNGEON.getValue("height");
					int dungeonNumber = Gm.DUNGEON.getValue("dungeonNumber");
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
					// The current floor is always reachable even when none of its squares are
					// checked yet.
					MapFloor[mapID] = true;
					spellMapView(mapID, mapPosX, mapPosY, mapDir);
					// The loop entries set here are cleared by keyPress when the map closes.
					Gm.EH.setValue("loopCount", 0);
					Gm.EH.setString("loop", "mapLocation");
					Gm.EH.setFlag("loop",true);
				} else {
					//地図スペルなし
					String location = Gm.DEFAULT_MESAGE.get("FACING");
					String dire;
					// Direction 0 to 3 picks the NORTH, EAST, SOUTH or WEST message.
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
					// Floor index to floor label: add the lowest floor, then skip 0 when basements
					// exist. With lowest -2, index 0 gives -2, shown B2F; index 2 gives 0, bumped
					// to 1F.
					int mapMin = Gm.DUNGEON.getValue("floorMinMax", 0);
					int mapFloor = mapMin + mapID;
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
				// With one floor there is nothing to choose, so the choice is locked to the
				// current floor.
				if (floorCount == 1) {
					SpellData[0] = 1;
				}
				// The destination starts at the caster's own position.
				LocationNow = new int[5];
				LocationNow[0] = SelAry[0];
				LocationNow[1] = SelAry[1];
				LocationNow[2] = SelAry[2];
				//スペルテレポート
				if (SpellData[1] == 1) {
					// Random teleport: the screen is cleared and a destination is drawn at once,
					// with no choice shown.
					if (!MP.getValueStr("effect").equals("")) {
						MP.setValueBoolean("spellMode", false);
					}
					MP.clear("status");
					MP.clear("textAll");
					MP.setValueStr("mode", "");
					int partyNum2 = Gm.getActiveParty();
					ArrayList<Integer> teleposList = new ArrayList<Integer>();
					int floorStart, floorEnd;
					// All floors when SpellData[0] is 0, otherwise only the party's floor.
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
						// Every square of each floor not marked notWarp is scanned.
						for (int x = 0; x < mapWidth; x++) {
							for (int y = 0; y < mapHeight; y++) {
								//座標フラグチェック
								if (!spaceTeleportCheck(i, x, y)) {
									// When SpellData[2] is 1, any square without the b attribute
									// counts. Otherwise the square must also be one the dungeon
									// reports as checked.
									if (SpellData[2] == 1) {
										//イベントチェックしない
										int posList = i * 10000 + x * 100 + y;
										// Positions are packed as floor*10000 + x*100 + y; floor
										// 2, x 5, y 7 gives 20507. This needs x and y below 100.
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
					// With no candidate the destination stays at the starting position.
					if (teleposList.size() > 0) {
						// dice(1, size) - 1 indexes the list, and unpacking reverses the packing:
						// 20507 gives floor 2, then 507 gives x 5 and y 7.
						int randomInt = teleposList.get(Gm.dice(1, teleposList.size()) - 1);
						LocationNow[0] = randomInt / 10000;
						randomInt = randomInt % 10000;
						LocationNow[1] = randomInt / 100;
						LocationNow[2] = randomInt % 100;
					}
					// Sends Enter to keyPress so the chosen square is validated and entered at
					// once; in the text branch SpellData[1] 1 keeps it absolute instead of adding
					// it as an offset.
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
					// Stack must be built before floorSelect or selectAction read list positions
					// from it.
					floorSelectStackSet();
					//指定レベルと現在地の差
					if (SpellData[0] == 1) {
						// The current floor's position in Stack, which always holds it.
						int floorDiff = Stack.indexOf(LocationNow[0]);
						// With the choice locked to the current floor, the floor list is skipped
						// and its map opens directly.
						selectAction("floorSelect," + floorDiff + "," + 0 + "," + 0);
					} else {
						// Otherwise the floor list opens with the cursor on the current floor.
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
					// The longest of the six direction labels sets the label column width; lengths
					// 4, 4, 5, 5, 2 and 4 give 5.
					directArray[0] = MP.strCount(Gm.DEFAULT_MESAGE.get("EAST"));
					directArray[1] = MP.strCount(Gm.DEFAULT_MESAGE.get("WEST"));
					directArray[2] = MP.strCount(Gm.DEFAULT_MESAGE.get("NORTH"));
					directArray[3] = MP.strCount(Gm.DEFAULT_MESAGE.get("SOUTH"));
					directArray[4] = MP.strCount(Gm.DEFAULT_MESAGE.get("UP"));
					directArray[5] = MP.strCount(Gm.DEFAULT_MESAGE.get("DOWN"));
					Arrays.sort(directArray);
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
					// Draws the zero offsets with row 2 highlighted.
					spellMapView(0, 0, 0, 2);
				}
			} else if (LocationView == 3) {
				// Find-whom view: the screen is reset and every PC up to getPcMax is listed.
				MP.setValueStr("linkComment", "");
				MP.clear("status");
				MP.clear("textTopAll");
				MP.clear("textAll");
				MP.clear("location");
				MP.setValueStr("mode", "");
				// An event keeps its current background.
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
				// selectAction later receives the pick under the name findWhom.
				MP.selectSet("spell", pcAry, 0, 0, 4, 16, "center");
				MP.set("select","findWhom");
				// Keys go to the selection list, not keyPress, until selectAction resumes.
				SpellMode = false;
				MP.paintRepaint();
				Gm.EH.setFlag("keyNot", true);
			} else if (LocationView == 4) {
				//スペルモード
				if (!MP.getValueStr("effect").equals("")) {
					MP.setValueBoolean("spellMode", false);
				}
				// LocationView 4: the party was already moved by effect 4; this clears the screen,
				// redraws the dungeon and raises the return and warp flags.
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
				// The spell sound plays only when no effect string is set.
				Gm.SOUND.sePlay("spell");
			}
			Gm.PARTY[partyNum].check();
			//パーティステータス真実
			MP.set("partyStatusStr", Gm.PARTY[partyNum].statusGet());
			//スペル選択カーソル位置調整
			if (targetAdjustFlag) {
				// After a PC spell the spell cursor is pulled back inside the learned list; cursor
				// 4 with 3 spells becomes 2.
				if (CastKind == 0) {
					int cursor = MP.getValue("spellSel", 3);
					int[] spellAry = Gm.PC[CastChar].getLearnedSpell(Kind, Lv, 1);
					if (spellAry.length > 0) {
						if (cursor >= spellAry.length) MP.setValue("spellSel",3, spellAry.length - 1);
					}
				}
			}
			//対象選択処理を行うか
			if (pcTargetFlag) {
				//スペル対象選択->効果発動処理
				if (CastKind == 0) {
					// A PC-targeted cast switches to PC selection so another target can be picked.
					MP.setValueStr("mode","selectSpellPcSel");
				} else if (CastKind == 3) {
					MP.setValueStr("mode","itemUsePcSel");
				}
				if (!MP.getValueStr("effect").equals("")) {
					MP.setValue("select", -1);
				}
				// Heal records like "<>heal,2<>heal,0<>heal,2" are split on "<>", reduced to slots
				// 2 and 0 by skipping any already in pcLine, and sorted to 0 and 2.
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
					Arrays.sort(pcAry);
					retStr = new StringBuffer();
					for (int i = 0; i < pcCount; i++) {
						if (i > 0) {
							retStr.append("<br>");
						}
						// Each line is name, HP before, ->, HP now / max, using the slot's
						// snapshot from spellEffect.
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
				// Without PC selection, an item cast with help comments relinks the help for the
				// selected item when items remain.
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
			// A full cancel wins, then effect 6's space result, then the Fizzle field, then the
			// plain done message.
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

		// Field casts other than events repaint here; events and battle build a return string
		// instead.
		if (UseSituation == 1 && CastKind != 4) {
			MP.paintRepaint();
		} else if (CastKind == 4) {
			// Events take one tag in priority order: teleport, return, map, search, alarm; with
			// none, the heal records remain.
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
			// Battle results are built from scratch, with "<->" between entries.
			SpellMode = false;
			retStr = new StringBuffer();
			//PCごとの結果
			for (int i = 0; i < Gm.PARTY_MEMBER_MAX; i++) {
				if (!pcBuff[i].toString().equals("")) {
					//データが存在する
					if (!retStr.toString().equals("")) {
						retStr.append("<->");
					}
					// Party slot i is reported as 40 + i; slot 1 hit for 12 gives "41<>damage,12",
					// and a slot with no result but a cancel gives "41<>cancel".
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
			// When nobody in the party can act, annihilate is appended and monster results are
			// left out.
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
							// Monster cells are reported as row*10+column; row 0, column 3 healed
							// by 5 gives "3<>heal,5".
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
				// A pending teleport or return is appended after all per-target entries.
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
				// An empty result becomes none unless this is a retry, which may return empty.
				if (retStr.toString().equals("") && !retryFlag){
					retStr = new StringBuffer("none");
				}
			}
		}
		return retStr.toString();
	}

	
	
    /* Space attribute check
	 * Return true if the space has the "b" attribute
	 */
    private boolean spaceTeleportCheck(int dNumber, int floor, int loc) {
    	boolean flag = false;
    	
    	// Only the part before the first "<>" of the space value is read, as a comma list; callers
    	// pass floor, x and y as the three arguments.
    	String[] result = Gm.DUNGEON.getValueStr("space", dNumber, floor, loc).split("<>"); 
		List<String> attr = Arrays.asList(result[0].split(","));
		
		// A b entry makes both teleport paths reject the square and the random teleport skip it.
		if (attr.contains("b")) {
			flag = true;
		}
				
    	return flag;
    }

    
	/* PC selection based on spell effects
	 * Returns the range of party member indices [start, end)
	 */
	private int[] getPcTarget(int target, int pcCastTarget, int party) {
		// A single target is the range [n, n + 1).
		int[] tmp = new int[2]; // [0] start, [1] end
		int pcLong = Gm.PARTY[party].getMemberNum();
		
		if (CastKind != 1) { // caster PC
			
            // Target 9 is the caster's own slot from getMemberForPc.
            if (target == 9) { // caster itself
				tmp[0] = Gm.PARTY[party].getMemberForPc(CastChar);
				tmp[1] = tmp[0] + 1;
				
			} else if (target == 3) { // group
				// Target 3 covers every member.
				tmp[0] = 0;
				tmp[1] = pcLong;
				
			} else if (target == 1 && pcCastTarget > -1 && pcCastTarget < pcLong) {
				// Target 1 uses the chosen slot only when it is within the party; anything else
				// falls through to a random member.
				tmp[0] = pcCastTarget;
				tmp[1] = pcCastTarget + 1;
				
			} else {
                // random member
				tmp[0] = Gm.dice(1, pcLong) - 1;
				tmp[1] = tmp[0] + 1;

			}
			
		} else { // Monster spell
			
			if (target == 6 || target == 7) { // group spell
				// With GROUP_SPELL_OF_MONSTER_AIMS_AT_ALL a monster group spell hits everyone.
				if (Gm.GROUP_SPELL_OF_MONSTER_AIMS_AT_ALL == true) {
					// All spells are aimed at all
					tmp[0] = 0;
					tmp[1] = pcLong;

				} else {
					// If you have more members than the number of people in the front row, set the front row
					if (pcLong > Gm.FRONT_RANK_NUM) {
						// Slots below FRONT_RANK_NUM form the front row and the rest the back; a
						// row is live when any member has state below 4. FRONT_RANK_NUM 3 with 5
						// members gives rows [0,3) and [3,5).
						boolean flagFront = false;
						boolean flagBack = false;
						
						for (int i = 0; i < Gm.FRONT_RANK_NUM; i++) {
							if (Gm.PC[Gm.PARTY[party].getMember(i)].getValue("state") < 4) {
								flagFront = true;
								break;
							}
						}
						
						for (int i = Gm.FRONT_RANK_NUM; i < pcLong; i++) {
							if (Gm.PC[Gm.PARTY[party].getMember(i)].getValue("state") < 4) {
								flagBack = true;
								break;
							}
						}
						
						
						if (flagFront == true && flagBack == true) {
							// When both rows are alive, it is 50%
							int i = Gm.dice(1, 100);
							
							// Rolls of 50 or less hit the front row, higher rolls the back.
							if (i <= 50) {
								tmp[0] = 0;
								tmp[1] = Gm.FRONT_RANK_NUM;
								
							} else {
								tmp[0] = Gm.FRONT_RANK_NUM;
								tmp[1] = pcLong;
							}
							 
						} else {
							// With no live front member the back row is hit, which is also the
							// result when neither row has one.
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
				// Target 8 hits every member.
				tmp[0] = 0;
				tmp[1] = pcLong;
				
			} else if (target == 4 && pcCastTarget > -1 && pcCastTarget < pcLong) { // single target
				// Target 4 hits the chosen slot when it is valid; otherwise a random member below.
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
		// monster becomes the last row whose setMonster entry is not -1, or stays 0 when none is.
		for (int i = 3; i >= 0; i--) { // The following judges from the back
			if (Gm.BATTLE.getValue("setMonster", i) > -1) {
				monster = i;
				break;
			}
		}
		
		int[] tmp = new int[2]; // [0] start, [1] end
				
		// PC spells and items use targets 8, 6, 7 and 4; any other value takes the single random
		// branch.
		if (CastKind == 0 || CastKind == 3) { // from player
			
			if (target == 8) { // all rows
				tmp[0] = 0;
				// End monster*10+9 makes i run from 0 to monster*10+8; monster 2 gives 0 to 28.
				tmp[1] = monster * 10 + 9;
				
			} else if (target == 6 && pcCastTarget > - 1 && pcCastTarget <= monster) { // selected row
				// A chosen row from 0 to monster gives the cells row*10 to row*10+8.
				tmp[0] = pcCastTarget * 10;
				tmp[1] = pcCastTarget * 10 + 9;
			
			} else if (target == 6 || target == 7) { // random row
				// A random row from 0 to monster.
				int mt = Gm.dice(1, monster + 1) - 1;		
				tmp[0] = mt * 10;
				tmp[1] = mt * 10 + 9;
			
			} else {
				int row;
				// Target 4 takes the chosen row; every other single target takes a random row.
				if (target == 4 && pcCastTarget > - 1 && pcCastTarget <= monster) { // Single in the selected row
					row = pcCastTarget;
				} else {
					// Monster - determine the row with random
					row = Gm.dice(1, monster + 1) - 1;
				}

				// First living monster in the row
				tmp[0] = row * 10;
				// Cells are scanned until an empty cell (-1); if none is alive, column 0 stays the
				// target and spellEffect then skips it.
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
				return tmp;
			}

		} else { // Monster spell
			
			// For a monster caster, target 9 is its own cell, row*10+column.
			if (target == 9) { // caster itself
				tmp[0] = CastChar;
				tmp[1] = tmp[0] + 1;
			
			} else if (target == 3) { // all rows
				tmp[0] = 0;
				tmp[1] = monster * 10 + 9;
				
			} else {
				// A value of 10 or more names a cell directly, offset by 10; 23 gives cell 13, row
				// 1 column 3.
				if (target == 1 && pcCastTarget >= 10) { // single target
					// row and position given directly (row * 10 + position + 10)
					tmp[0] = pcCastTarget - 10;

				} else {
					int row;
					// Smaller values from 0 up name a row, whose first living monster is taken.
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

				// A target past the last occupied row is replaced by position 0 of a random row.
				// For example, 23 when monster is 1 is replaced this way.
				if (tmp[0] > monster * 10 + 8) {
					// The same random row pick as above, at column 0.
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
		// m is the casting monster, used on the monster side of the formula.
		m = Gm.BATTLE.getValue("monster", line, column); // Monster number

		// The cache is indexed by party slot, not PC number.
		int member = Gm.PARTY[Gm.getActiveParty()].getMemberForPc(targetPc);  
		
		if (NotSpellCancel == false) {
			if (SpellCancelPc[member] == 1) { // have not received spell cancel
				return false;
				
			} else if (SpellCancelPc[member] == 2) { // Canceled spell once
				return true;
				
			} else { // Not yet decided
				
				// SPELL_CANCEL_PROB is rewritten so my. refers to the caster monster and target.
				// to the PC, then evaluated with both.
				String s1 = Gm.replaceStr(Gm.SPELL_CANCEL_PROB, "my\\.", "monster.");
				String s2 = Gm.replaceStr(s1, "target\\.", "pc.");
				int prob = Gm.pcCalculation(s2, targetPc, m);
				
				if (Gm.DEBUG == true && Gm.FRAME.DebugView == true) {				
					System.out.println("[" + Gm.PC[targetPc].getName() + "] spell cancel rate: " + prob + "%");
				}
				
				// Cancel succeeds when the percentage is at least the d100 roll; the outcome is
				// cached so later hits of the same cast repeat it.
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
		// m is the monster being hit; targetPc is the casting PC.
		m = Gm.BATTLE.getValue("monster", line, column); // Monster number
		
		if (NotSpellCancel == false) {
			if (SpellCancelMonster[line][column] == 1) { // have not received spell cancel
				return false;
				
			} else if (SpellCancelMonster[line][column] == 2) { // Canceled spell once
				return true;
				
			} else { // Not yet decided
				
				// Here my. is the PC caster and target. the monster.
				String s1 = Gm.replaceStr(Gm.SPELL_CANCEL_PROB, "my\\.", "pc.");			
				String s2 = Gm.replaceStr(s1, "target\\.", "monster.");
				int prob = Gm.pcCalculation(s2, targetPc, m);

				if (Gm.DEBUG == true && Gm.FRAME.DebugView == true) {				
					System.out.println("[" + Gm.MONSTER[m].getValueStr("name", 1) + " (" + column + ")] spell cancel rate: " + prob + "%");
				}
				
				// The same roll and caching as for PCs, stored at [line][column].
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
	/**
	 * Stack lists floor indexes from the top down; floorSelect shows them in this order and
	 * selectAction maps a list position back through it.
	 */
	private void floorSelectStackSet() {
		Stack = new ArrayList<Integer>();
		
		for (int i = Gm.DUNGEON.getValue("floorMinMax", 2) - 1; i >= 0; i--) {

			// With SpellData[2] 1 every floor enters; otherwise the current floor always enters
			// and other floors need one checked square.
			if (SpellData[2] == 1 || i == Gm.DUNGEON.getValue("dFloor")) {
				// All floors or Current Floor
				Stack.add(i);

			} else {
				// If the floor has a checked space
				boolean flag = false;
				// flag ends the outer loop once a checked square is found, so each floor enters at
				// most once.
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
	
		// One label per Stack entry, in Stack order.
		int max = Stack.size();
		String[] fl = new String[max];
		boolean flag = true;
		int number = -1;
		
		for (int i = 0; i < max; i++) {
			
			number = Stack.get(i);
			
			// cursor arrives as a floor index and becomes that floor's list position; if the floor
			// is not listed, cursor keeps its value.
			if (cursor == number && flag == true) {
				// Cursor starts on the given floor
				cursor = i;
				flag = false;
			}
			
			// Index to label: add the lowest floor and skip 0 when there are basements; with
			// lowest -3, index 0 gives " B3F" and index 3 gives "  1F".
			number = number + floor[0];
			
			if (number >= 0 && floor[0] < 0) {
				// No floor 0 when there are basement floors
				number = number + 1;
			}
			
			StringBuffer sb = new StringBuffer();
			
			// Labels are padded to one width: one leading space for two digits, two for one digit,
			// and a B prefix for basements.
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
		// The chosen position comes back to selectAction as floorSelect.
		MP.selectSet("spell", fl, cursor, 0, 1, 0, ox);
		MP.set("select", "floorSelect");
				
		// Mode
		SpellMode = false;
				
		//最終処理	
		MP.paintRepaint();
		
	}
	
	
	/**
	 * Draws the position for the locate map and both teleport screens; select is the highlighted
	 * row or direction handed to the panel, with -1 when none applies. It ends by repainting and
	 * setting keyNot.
	 */
	public void spellMapView(int floor, int x, int y, int select) {
		MainPanel MP = Gm.FRAME.MP;
		
		StringBuffer sb;
		int[] floorMm = new int[2];
		floorMm[0] = Gm.DUNGEON.getValue("floorMinMax", 0);
		floorMm[1] = Gm.DUNGEON.getValue("floorMinMax", 1);
		
		// With mapView the panel gets "x,y,select,lowest floor,highest floor,floor", e.g.
		// "4,7,-1,-2,5,3".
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

			// Without a map, three lines give the signed offsets: x as EAST or WEST, y as NORTH or
			// SOUTH, floor as UP or DOWN, each as a two-wide absolute value; x -3 gives WEST and [
			// 3].
			MP.clear("textTop");		
			StringBuffer text;
			String[] str_c = new String[3];
			String[] st_c = new String[3];
			
			String s = Gm.DEFAULT_MESAGE.get("PARTY_TELEPORT");		
			text = new StringBuffer(MP.strLengthFitBack(s, 38));
			text.append("<br>");
			
			if (x > -1) { s = Gm.DEFAULT_MESAGE.get("EAST"); } else { s = Gm.DEFAULT_MESAGE.get("WEST"); };
			str_c[0] = s;
			if (y > -1) { s = Gm.DEFAULT_MESAGE.get("NORTH"); } else { s = Gm.DEFAULT_MESAGE.get("SOUTH"); };
			str_c[1] = s;
			if (floor > -1) { s = Gm.DEFAULT_MESAGE.get("UP"); } else { s = Gm.DEFAULT_MESAGE.get("DOWN"); };
			str_c[2] = s;
			
			for (int i = 0; i < 3; i++) {
				// Arrange the place name and position of the direction
				text.append("<br>");
				// Labels are fitted to the widest direction label, from LocationNow[4], plus 2.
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
		
		// list has the form name,selected position,max,offset; the last two are only used by
		// findWhom.
		String[] data = list.split(",");
		String selectName = data[0];
		int select = Integer.parseInt(data[1]);
		int max = Integer.parseInt(data[2]);
		int ox = Integer.parseInt(data[3]);
		
		if (selectName.equals("floorSelect") == true) {
			// Floor selection return
			if (select == -1) {
				// Position -1 means the list was cancelled and leads to the closing steps at the
				// end.
				closeFlag = 1;
			} else {
				MP.clear("textAll");
				MP.bgSet("map", "");
				// The list position is mapped back to a floor index through Stack.
				LocationNow[0] = Stack.get(select);
				Gm.DUNGEON.mpMapSet(LocationNow[0]);

				// With TELEPORT_START_ZERO the cursor starts at 0,0 of the chosen floor, otherwise
				// at the caster's x and y.
				if (Gm.TELEPORT_START_ZERO == true) {
					LocationNow[1] = 0;
					LocationNow[2] = 0;

				} else {
					LocationNow[1] = SelAry[1];
					LocationNow[2] = SelAry[2];
				}

				
				spellMapView(LocationNow[0], LocationNow[1], LocationNow[2], -1);
				Gm.EH.setValue("loopCount", 0);
				Gm.EH.setString("loop", "mapLocation");
				Gm.EH.setFlag("loop", true);
				
				// Mode
				SpellMode = true;
				
				//Final processing
				MP.paintRepaint();
			}
		
		} else if (selectName.equals("findWhom") == true) {
			// Find Whom Return
			if (select == -1) {
				closeFlag = 1;
			} else { //位置報告
				//メッセージ処理
				SpellMode = true;
				//選択処理
				int pc = Gm.getPcNum(select);

				// A party of -1 means the PC is in no party; the dungeon is then -1 too.
				int n = Gm.PC[pc].getValue("party");
				int dn;
				if (n > -1) {
					dn = Gm.PARTY[n].getValue("dungeonNumber");
				} else {
					dn = -1;
				}

				int activePt = Gm.getActiveParty();
				int dnAct = Gm.DUNGEON.getValue("dungeonNumber");
				
				
				// Only a PC in another party in this dungeon, with mapView, gets their floor shown
				// on the map; every other case prints a message.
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
					
					// The list is redrawn as 16 rows from position ox; rows past the last PC are
					// blank.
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

					// Messages: same party, no party, another dungeon, or the other party's floor
					// and coordinates in this dungeon.
					if (n == activePt) {
						//自分と同じパーティー内
						String s = Gm.DEFAULT_MESAGE.get("IN_THIS_PARTY");
						text = Gm.replaceStr(s, "\\[name\\]", Gm.PC[pc].getName());
						
					} else if (n < 0) {
						//どのパーティーにも属していない
						String s = Gm.DEFAULT_MESAGE.get("OUT_OF_DUNGEON");
						text = Gm.replaceStr(s, "\\[name\\]", Gm.PC[pc].getName());
						
					} else if (n > -1 && dn != dnAct) {
						//他パーティー所属 - 別のダンジョン
						String s = Gm.DEFAULT_MESAGE.get("IN_OTHER_DUNGEON");
						s = Gm.replaceStr(s, "\\[name\\]", Gm.PC[pc].getName());
						text = Gm.replaceStr(s, "\\[dungeon\\]", Gm.Dd.DungeonName[dn]);
						
					} else {
						//他パーティー所属 - 地図表示なし
						String s = Gm.DEFAULT_MESAGE.get("IN_THE_POINT");
						s = Gm.replaceStr(s, "\\[name\\]", Gm.PC[pc].getName());
						//------変換処理ここから
						int floorData = Gm.PARTY[n].getValue("floor");
						int floorMin = Gm.DUNGEON.getValue("floorMinMax", 0);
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
					

		// Closing restores the caller's screen: an event returns through eventOut, a spell to its
		// spell list and an item to the item list or menu.
		if (closeFlag == 1) {
			//メッセージクリア	
			MP.clear("location");
			MP.clear("mapLocation");
			MP.clear("textAll");
			MP.clear("textTopAll");
			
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

					// A PC whose MP for this realm and level is below 1 goes back to level
					// selection with the level cursor reset.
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
					// With items left, the item list reopens with its cursor on slot Kind;
					// otherwise the inspect menu opens.
					if (Gm.PC[CastChar].getItemNum() > 0) {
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
	
	 /**
	 * the key handler which is used in spell. 
	 * @param sData Handling key data
	 */
	public void keyPress(String sData){
		MainPanel panel = Gm.FRAME.MP;
		// Only field casts take keys here; any other situation prints an error.
		if (UseSituation == 1){
			// On the locate map, arrows change the shown floor among MapFloor floors: Up to the
			// next higher true floor, Down the next lower, Right the lowest, Left the highest.
			// With {true, false, true} from 0, Up goes to 2.
			if (LocationView == 1 && Gm.getValueBoolean("mapView") &&(sData.equals("Up") || sData.equals("Down") || sData.equals("Right") || sData.equals("Left"))){// change the view floor
				
				int preSel = SelAry[0];
				int floorMinMax = Gm.DUNGEON.getValue("floorMinMax", 2);
				if (sData.equals("Up")){
					for (int i = SelAry[0] + 1; i < floorMinMax; i++){
						if (MapFloor[i]){
							SelAry[0] = i;
							break;
						}
					}
				} else if (sData.equals("Down")){
					for (int i = SelAry[0] - 1; i >= 0; i--){
						if (MapFloor[i]){
							SelAry[0] = i;
							break;
						}
					}
				} else if (sData.equals("Right")){
					for (int i = 0; i < floorMinMax; i++){
						if (MapFloor[i]){
							SelAry[0] = i;
							break;
						}
					}
				} else if (sData.equals("Left")){
					for (int i = floorMinMax - 1; i >= 0; i--){
						if (MapFloor[i]){
							SelAry[0] = i;
							break;
						}
					}
				}
				// Redraws only when the floor changed; the party's own floor shows its position
				// and direction, other floors show none (-1).
				if (preSel != SelAry[0]){
					Gm.DUNGEON.mpMapSet(SelAry[0]);
					if (SelAry[0] == Gm.DUNGEON.getValue("dFloor")){
						spellMapView(SelAry[0], SelAry[1], SelAry[2], SelAry[3]);
					} else {
						spellMapView(SelAry[0], -1, -1, -1);
					}
					panel.paintRepaint();
				}
			} else if (LocationView == 1){	// when the map is displayed on a location view
				// Any other key closes the locate view and returns to the spell or item list.
				if (Gm.getValueBoolean("mapView")){
					Gm.EH.setFlag("loop", false);
					Gm.EH.setString("loop", "");
					panel.clear("location");
					panel.clear("mapLocation");
					panel.clear("textAll");
					panel.bgSet("frameFull", "");
					int sel = Gm.DUNGEON.getValue("selPc");
					StringBuffer sb1 = new StringBuffer(Gm.DUNGEON.getValueStr("returnClass"));
					sb1.append(",");
					sb1.append(String.valueOf(sel));
					panel.set("status", sb1.toString());
					if (CastKind == 0){
						int preSel = Gm.DUNGEON.getValue("preSel", 0);
						StringBuffer sb2 = new StringBuffer(Gm.DUNGEON.getValueStr("oldSel", 0));
						sb2.append("<>180<>10<>");
						sb2.append(String.valueOf(preSel));
						panel.set("text", sb2.toString());
						panel.setValueStr("mode", "selectSpell");
					} else {
						String heading = Gm.DEFAULT_MESAGE.get("USE_WHICH");
						StringBuffer sb3 = new StringBuffer();
						int num = Gm.PC[CastChar].getItemNum();
						for (int i = 0; i < num; i++){
							if (i > 0){
								sb3.append("<br>");
							}
							sb3.append(Gm.PC[CastChar].getItemStr(i));
						}
						int max = Gm.PC[CastChar].getValue("itemMaxNum");
						for (int i = num; i < max; i++){
							sb3.append("<br> ");
						}
						String sResult = sb3.toString();
						panel.clear("text");
						if (Gm.HELP_COMMENT){
							panel.set("text", heading + "<>147<>-1<>-1");
							StringBuffer sb4 = new StringBuffer(sResult);
							sb4.append("<>130<>2<>");
							sb4.append(String.valueOf(Kind));
							panel.set("text", sb4.toString());
							int item = Gm.PC[CastChar].getValue("item", Kind);
							int decided = Gm.PC[CastChar].getValue("itemDecided", Kind);
							StringBuffer sb5 = new StringBuffer("item,");
							sb5.append(String.valueOf(item));
							sb5.append(",");
							sb5.append(String.valueOf(decided));
							panel.setValueStr("linkComment", sb5.toString());
						} else {
							panel.set("text", heading + "<>center<>-1<>-1");
							StringBuffer sb4 = new StringBuffer(sResult);
							sb4.append("<>center<>2<>");
							sb4.append(String.valueOf(num == 0 ? -1 : Kind));
							panel.set("text", sb4.toString());
						}
					}
				} else {
					panel.clear("textTop");
				}
				panel.set("partyStatusStr", Gm.PARTY[Gm.getActiveParty()].statusGet());
				String messageKey;
				// The closing message uses the Fizzle value set by the cast.
				if (Fizzle){
					messageKey = "FIZZLE";
				} else {
					if (CastKind == 0){
						messageKey = "CAST_DONE";
					} else {
						messageKey = "ITEM_USE_DONE";
					}
				}
				String message = Gm.DEFAULT_MESAGE.get(messageKey);
				panel.set("textTop", message + "<>center<>9<>-1");
				LocationView = 0;
				panel.paintRepaint();
				Gm.EH.setFlag("keyNot", true);
			} else if (LocationView == 2){	// choosing the destination of a teleport
				if (Gm.getValueBoolean("mapView")){					
					// Enter on the destination map tries the jump.
					if (sData.equals("RealEnter") || sData.equals("Enter")){
						Gm.SOUND.sePlay("spell");
						Gm.EH.setFlag("loop", false);
						Gm.EH.setString("loop", "");
						panel.clear("location");
						panel.clear("mapLocation");
						panel.setValueBoolean("trapView", false);
						// && binds before ||, so the jump fails when SpellData[1] is 0 and either
						// the square is unchecked with SpellData[2] 0 or the floor is notWarp, or
						// whenever the square has the b attribute.
						if (SpellData[1] == 0 && (SpellData[2] == 0 && !Gm.DUNGEON.getCheckedSpace(Gm.DUNGEON.getValue("dungeonNumber"), LocationNow[0], LocationNow[1], LocationNow[2]) || Gm.DUNGEON.getValueBoolean("notWarp", LocationNow[0])) || spaceTeleportCheck(LocationNow[0], LocationNow[1], LocationNow[2])){
							Gm.EH.setFlag("loop", false);
							Gm.EH.setString("loop", "");
							panel.bgSet("frameFull", "");
							panel.clear("mapLocation");
							panel.clear("location");
							panel.clear("textAll");
							String returnClass = Gm.DUNGEON.getValueStr("returnClass");
							int sel = Gm.DUNGEON.getValue("selPc");
							StringBuffer sb6 = new StringBuffer(returnClass);
							sb6.append(",");
							sb6.append(String.valueOf(sel));
							panel.set("status", sb6.toString());
							if (CastKind == 0){
								int preSel = Gm.DUNGEON.getValue("preSel", 0);
								StringBuffer sb7 = new StringBuffer(Gm.DUNGEON.getValueStr("oldSel", 0));
								sb7.append("<>180<>10<>");
								sb7.append(String.valueOf(preSel));
								panel.set("text", sb7.toString());
								panel.setValueStr("mode", "selectSpell");
							} else {
								String heading = Gm.DEFAULT_MESAGE.get("USE_WHICH");
								StringBuffer sb7 = new StringBuffer();
								int iNum = Gm.PC[CastChar].getItemNum();
								for (int h = 0; h < iNum; h++){
									if (h > 0){
										sb7.append("<br>");
									}
									sb7.append(Gm.PC[CastChar].getItemStr(h));
								}
								int iMax = Gm.PC[CastChar].getValue("itemMaxNum");
								for (int j = iNum; j < iMax; j++){
									sb7.append("<br> ");
								}
								panel.clear("text");
								if (Gm.HELP_COMMENT){
									panel.set("text", heading + "<>147<>-1<>-1");
									sb7.append("<>130<>2<>");
									sb7.append(String.valueOf(Kind));
									panel.set("text", sb7.toString());
									int item = Gm.PC[CastChar].getValue("item", Kind);
									int decided = Gm.PC[CastChar].getValue("itemDecided", Kind);
									StringBuffer sb8 = new StringBuffer("item,");
									sb8.append(String.valueOf(item));
									sb8.append(",");
									sb8.append(String.valueOf(decided));
									panel.setValueStr("linkComment", sb8.toString());
								} else {
									panel.set("text", heading + "<>center<>-1<>-1");
									sb7.append("<>center<>2<>");
									sb7.append(String.valueOf(iNum == 0 ? -1 : Kind));
									panel.set("text", sb7.toString());
								}
							}
							// A failed jump returns to the list with FIZZLE; spellEffect already
							// took the MP.
							LocationView = 0;
							String message = Gm.DEFAULT_MESAGE.get("FIZZLE");
							panel.set("textTop", message + "<>center<>9<>-1");
							panel.paintRepaint();
							Gm.EH.setFlag("keyNot", true);
						} else {
							// A successful jump ends spell mode and moves the party.
							SpellMode = false;
							panel.bgSet("dungeon", "");
							Gm.DUNGEON.setValueStr("mode", "");
							int activeParty = Gm.getActiveParty();
							int moved = 0;
							// A floor change resets vision and light from dVision and the new
							// floor's light flag, runs the effect expiry check, clears checked
							// monster rooms and applies the floor's flags and image.
							if (SelAry[0] != LocationNow[0]){	// move to other floor
								moved = 1;
								int vision = Gm.DUNGEON.getValue("dVision");
								if (vision == 1001 || vision == -1001){
									Gm.PARTY[activeParty].setValue("vision", 0);
									Gm.PARTY[activeParty].setValueBoolean("light", false);
									if (Gm.DUNGEON.getValueBoolean("light", LocationNow[0])){	// set the status of the flag of light
										Gm.PARTY[activeParty].setValue("vision", -1002);
									}
								} else if (vision == 0 && Gm.DUNGEON.getValueBoolean("light", LocationNow[0])){
									Gm.PARTY[activeParty].setValue("vision", -1002);
								} else if (vision == -1002 && !Gm.PARTY[activeParty].getValueBoolean("light") && !Gm.DUNGEON.getValueBoolean("light", LocationNow[0])){
									Gm.PARTY[activeParty].setValue("vision", 0);
								}	
								Gm.PARTY[activeParty].spellEffectEndCheck(1);	// check the spell effect expiration 
								Gm.DUNGEON.checkedMonsterRoomClear(false);		// clear the checked monster room list
								// The floor's flag string has each - turned into <> before
								// controlFlag.
								Gm.controlFlag(Gm.replaceStr(Gm.DUNGEON.getValueStr("flag", LocationNow[0]), "\\-", "<>"));
								panel.setDungeonImage(Gm.DUNGEON.getValueStr("dungeonImage", LocationNow[0]));
							}
							// The position is stored in both the party and the dungeon's preX and
							// preY.
							Gm.PARTY[activeParty].setValue("floor", LocationNow[0]);
							Gm.DUNGEON.setValue("preX", LocationNow[1]);							// record the current location
							Gm.DUNGEON.setValue("preY", LocationNow[2]);
							Gm.PARTY[activeParty].setValue("x", LocationNow[1]);
							Gm.PARTY[activeParty].setValue("y", LocationNow[2]);
							if (Gm.DUNGEON.getValueBoolean("partyStatus")){
								Gm.PARTY[activeParty].statusSet();				// View party's status
							} else {
								panel.clear("partyStatus");
							}
							String music;
							if (Gm.DUNGEON.getValueBoolean("floorMusicCheck", LocationNow[0])){
								music = Gm.DUNGEON.getValueStr("floorMusic", LocationNow[0]);
							} else {
								music = Gm.DUNGEON.getValueStr("music");
							}
							Gm.SOUND.bgmPlay(music);
							// Saving happens only after a floor change and only when
							// SAVE_FLOOR_MOVED is set.
							if (moved == 1 && Gm.SAVE_FLOOR_MOVED == true){
								Gm.save("The floor is moved");
							}
							Gm.DUNGEON.warpOut();
						}
					} else if (sData.equals("Escape") || sData.equals("Cancel")){	// back to the floor selection
						Gm.EH.setFlag("loop", false);
						Gm.EH.setString("loop", "");
						panel.bgSet("frameFull", "");
						panel.clear("mapLocation");
						Gm.SOUND.sePlay("cancel");
						// When the floor list was skipped, cancelling closes the cast; otherwise
						// the floor list reopens on this floor.
						if (SpellData[0] == 1){
							selectAction("floorSelect,-1,0,0");
						} else {
							floorSelect(LocationNow[0]);
						}
					} else {
						// Arrows move the cursor one square and wrap at the edges; Up at maxY goes
						// to y 0, and Left at x 0 goes to maxX.
						Gm.SOUND.sePlay("select");
						int maxX = Gm.DUNGEON.getValue("width") - 1;
						int maxY = Gm.DUNGEON.getValue("height") - 1;
						if (sData.equals("Up")){
							LocationNow[2]++;
							if (LocationNow[2] > maxY){
								LocationNow[2] = 0;
							}
						} else if (sData.equals("Down")){
							LocationNow[2]--;
							if (LocationNow[2] < 0){
								LocationNow[2] = maxY;
							}
						} else if (sData.equals("Right")){
							LocationNow[1]++;
							if (LocationNow[1] > maxX){
								LocationNow[1] = 0;
							}
						} else if (sData.equals("Left")){
							LocationNow[1]--;
							if (LocationNow[1] < 0){
								LocationNow[1] = maxX;
							}
						}
						spellMapView(LocationNow[0], LocationNow[1], LocationNow[2], -1);
						panel.paintRepaint();
						Gm.EH.setFlag("keyNot", true);
					}
				} else {	// destination given as offsets
					if (sData.equals("RealEnter") || sData.equals("Enter")){
						Gm.SOUND.sePlay("spell");
						// Offsets are added to the start; start floor 1, x 4, y 4 with offsets 0,
						// -2, 3 gives 1, 2, 7.
						if (SpellData[1] != 1){	// relative to the starting location
							LocationNow[0] = SelAry[0] + LocationNow[0];
							LocationNow[1] = SelAry[1] + LocationNow[1];
							LocationNow[2] = SelAry[2] + LocationNow[2];
						}
						panel.clear("textTop");
						panel.setValueStr("linkComment", "");
						// The same validity test as the map branch.
						if (SpellData[1] == 0 && (SpellData[2] == 0 && !Gm.DUNGEON.getCheckedSpace(Gm.DUNGEON.getValue("dungeonNumber"), LocationNow[0], LocationNow[1], LocationNow[2]) || Gm.DUNGEON.getValueBoolean("notWarp", LocationNow[0])) || spaceTeleportCheck(LocationNow[0], LocationNow[1], LocationNow[2])){
							// Floor label number for the target index, skipping 0 when basements
							// exist.
							int floorMin = Gm.DUNGEON.getValue("floorMinMax", 0);
							int floor = floorMin + LocationNow[0];
							if (floor > -1 && floorMin < 0){	// floor numbers skip 0 when they start below it
								floor++;
							}
							int maxX = Gm.DUNGEON.getValue("width") - 1;
							int maxY = Gm.DUNGEON.getValue("height") - 1;
							int maxFloor = Gm.DUNGEON.getValue("floorMinMax", 2) - 1;
							int outX;
							if (LocationNow[1] >= 0 && LocationNow[1] <= maxX){
								outX = 0;
							} else {
								outX = 1;
							}
							int outY;
							if (LocationNow[2] >= 0 && LocationNow[2] <= maxY){
								outY = 0;
							} else {
								outY = 1;
							}
							// A rejected target still inside the dungeon just fizzles and returns
							// to the list.
							if (outX != 1 && outY != 1 && LocationNow[0] >= 0 && LocationNow[0] <= maxFloor){	// inside the dungeon: the spell fizzles
								if (CastKind == 0){
									panel.setValueStr("mode", "selectSpell");
								} else {
									String heading = Gm.DEFAULT_MESAGE.get("USE_WHICH");
									StringBuffer sb7 = new StringBuffer();
									int iNum = Gm.PC[CastChar].getItemNum();
									for (int h = 0; h < iNum; h++){
										if (h > 0){
											sb7.append("<br>");
										}
										sb7.append(Gm.PC[CastChar].getItemStr(h));
									}
									int iMax = Gm.PC[CastChar].getValue("itemMaxNum");
									for (int j = iNum; j < iMax; j++){
										sb7.append("<br> ");
									}
									panel.clear("text");
									if (Gm.HELP_COMMENT){
										panel.set("text", heading + "<>147<>-1<>-1");
										sb7.append("<>130<>2<>");
										sb7.append(String.valueOf(Kind));
										panel.set("text", sb7.toString());
										int item = Gm.PC[CastChar].getValue("item", Kind);
										int decided = Gm.PC[CastChar].getValue("itemDecided", Kind);
										StringBuffer sb8 = new StringBuffer("item,");
										sb8.append(String.valueOf(item));
										sb8.append(",");
										sb8.append(String.valueOf(decided));
										panel.setValueStr("linkComment", sb8.toString());
									} else {
										panel.set("text", heading + "<>center<>-1<>-1");
										sb7.append("<>center<>2<>");
										sb7.append(String.valueOf(iNum == 0 ? -1 : Kind));
										panel.set("text", sb7.toString());
									}
								}
								LocationView = 0;
								String message = Gm.DEFAULT_MESAGE.get("FIZZLE");
								panel.set("textTop", message + "<>center<>9<>-1");
								panel.paintRepaint();
								Gm.EH.setFlag("keyNot", true);
							} else {	// range over
								// A target outside the map or floor range sends the party to floor
								// 0 at 0,0.
								SpellMode = false;
								panel.clear("status");
								panel.clear("textAll");
								panel.clear("location");
								panel.setValueStr("mode", "");
								panel.bgSet("dungeon", "");
								Gm.DUNGEON.setValueStr("mode", "");
								int activeParty = Gm.getActiveParty();
								if (Gm.DUNGEON.getValueBoolean("partyStatus")){	// display the status of party
									Gm.PARTY[activeParty].statusSet();
								} else {
									panel.clear("partyStatus");
								}
								Gm.SOUND.bgmPlay(Gm.DUNGEON.getValueStr("music"));
								Gm.PARTY[activeParty].setValue("floor", 0);
								Gm.PARTY[activeParty].setValue("x", 0);
								Gm.PARTY[activeParty].setValue("y", 0);
								// The square is set to mid-air when the label number is above 1
								// and the target lay outside x, y or above the top floor;
								// otherwise to a.
								if (floor > 1 && (outX == 1 || outY == 1 || LocationNow[0] > maxFloor)){
									Gm.DUNGEON.setValueSpace(0, 0, 0, "mid-air");
								} else {
									Gm.DUNGEON.setValueSpace(0, 0, 0, "a");
								}
								Gm.DUNGEON.warpOut();
							}
						} else {
							// A valid target moves the party as the map branch does.
							SpellMode = false;
							panel.clear("status");
							panel.clear("textAll");
							panel.clear("location");
							panel.setValueStr("mode", "");
							panel.bgSet("dungeon", "");
							Gm.DUNGEON.setValueStr("mode", "");
							int activeParty = Gm.getActiveParty();
							int moved = 0;
							if (SelAry[0] != LocationNow[0]){	// move to other floor
								moved = 1;
								int vision = Gm.DUNGEON.getValue("dVision");
								if (vision == 1001 || vision == -1001){
									Gm.PARTY[activeParty].setValue("vision", 0);
									Gm.PARTY[activeParty].setValueBoolean("light", false);
									if (Gm.DUNGEON.getValueBoolean("light", LocationNow[0])){	// set the status of the flag of light
										Gm.PARTY[activeParty].setValue("vision", -1002);
									}
								} else if (vision == 0 && Gm.DUNGEON.getValueBoolean("light", LocationNow[0])){
									Gm.PARTY[activeParty].setValue("vision", -1002);
								} else if (vision == -1002 && !Gm.PARTY[activeParty].getValueBoolean("light") && !Gm.DUNGEON.getValueBoolean("light", LocationNow[0])){
									Gm.PARTY[activeParty].setValue("vision", 0);
								}
								Gm.PARTY[activeParty].spellEffectEndCheck(1);	// check the spell effect expiration 
								Gm.DUNGEON.checkedMonsterRoomClear(false);		// clear the checked monster room list
								Gm.controlFlag(Gm.replaceStr(Gm.DUNGEON.getValueStr("flag", LocationNow[0]), "\\-", "<>"));
								panel.setDungeonImage(Gm.DUNGEON.getValueStr("dungeonImage", LocationNow[0]));
							}
							Gm.PARTY[activeParty].setValue("floor", LocationNow[0]);
							Gm.DUNGEON.setValue("preX", LocationNow[1]);							// record the current location
							Gm.DUNGEON.setValue("preY", LocationNow[2]);
							Gm.PARTY[activeParty].setValue("x", LocationNow[1]);
							Gm.PARTY[activeParty].setValue("y", LocationNow[2]);
							if (Gm.DUNGEON.getValueBoolean("partyStatus")){
								Gm.PARTY[activeParty].statusSet();				// View party's status
							} else {
								panel.clear("partyStatus");
							}
							String music;
							if (Gm.DUNGEON.getValueBoolean("floorMusicCheck", LocationNow[0])){
								music = Gm.DUNGEON.getValueStr("floorMusic", LocationNow[0]);
							} else {
								music = Gm.DUNGEON.getValueStr("music");
							}
							Gm.SOUND.bgmPlay(music);
							if (moved == 1 && Gm.SAVE_FLOOR_MOVED == true){
								Gm.save("The floor is moved");
							}
							Gm.DUNGEON.warpOut();
						}
					} else if (sData.equals("Escape") || sData.equals("Cancel")){
						Gm.SOUND.sePlay("cancel");
						panel.clear("textTopAll");
						if (CastKind == 0){
							panel.setValueStr("mode", "selectSpell");
						} else {
							panel.setValueStr("mode", "itemUse");
							panel.setValueStr("linkComment", "");
							int preSel = Gm.DUNGEON.getValue("preSel", 1);
							StringBuffer sb8 = new StringBuffer("campInspectItem,");
							sb8.append(String.valueOf(preSel));
							sb8.append(",0,0");
							Gm.DUNGEON.selectAction(sb8.toString());
						}
						LocationView = 0;
						SpellMode = false;
						panel.paintRepaint();
						Gm.EH.setFlag("keyNot", true);
					} else {						
						// Up and Down cycle the selected row among 2 (x), 3 (y) and 4 (floor);
						// with SpellData[0] 1 the floor row is left out.
						Gm.SOUND.sePlay("select");
						int maxFloor = Gm.DUNGEON.getValue("floorMinMax", 2) - 1;
						int maxX = Gm.DUNGEON.getValue("width") - 1;
						int maxY = Gm.DUNGEON.getValue("height") - 1;
						if (sData.equals("Up")){
							LocationNow[3]--;
							if (LocationNow[3] < 2){
								if (SpellData[0] == 1){
									LocationNow[3] = 3;
								} else {
									LocationNow[3] = 4;
								}
							}
						} else if (sData.equals("Down")){
							LocationNow[3]++;
							if (SpellData[0] == 1){
								if (LocationNow[3] > 3){
									LocationNow[3] = 2;
								}
							} else {
								if (LocationNow[3] > 4){
									LocationNow[3] = 2;
								}
							}
						} else if (sData.equals("Right")){
							// Right and Left change the selected offset, wrapping between -max and
							// +max; with maxX 9, x 9 plus Right gives -9, and -9 plus Left gives
							// 9.
							if (LocationNow[3] == 2){
								LocationNow[1]++;
								if (LocationNow[1] > maxX){
									LocationNow[1] = maxX * -1;
								}
							} else if (LocationNow[3] == 3){
								LocationNow[2]++;
								if (LocationNow[2] > maxY){
									LocationNow[2] = maxY * -1;
								}
							} else if (LocationNow[3] == 4){
								LocationNow[0]++;
								if (LocationNow[0] > maxFloor){
									LocationNow[0] = maxFloor * -1;
								}
							}
						} else if (sData.equals("Left")){
							if (LocationNow[3] == 2){
								LocationNow[1]--;
								if (LocationNow[1] < maxX * -1){
									LocationNow[1] = maxX;
								}
							} else if (LocationNow[3] == 3){
								LocationNow[2]--;
								if (LocationNow[2] < maxY * -1){
									LocationNow[2] = maxY;
								}
							} else if (LocationNow[3] == 4){
								LocationNow[0]--;
								if (LocationNow[0] < maxFloor * -1){
									LocationNow[0] = maxFloor;
								}
							}
						}
						spellMapView(LocationNow[0], LocationNow[1], LocationNow[2], LocationNow[3]);
					}
				}	
			} else if (LocationView == 3){
				Gm.EH.setFlag("loop", false);
				Gm.EH.setString("loop", "");
				panel.clear("location");
				panel.clear("mapLocation");
				panel.clear("textAll");
				// After find-whom, an event returns through eventOut; otherwise the list is
				// rebuilt and the done message shown.
				if (CastKind == 4){	// event
					LocationView = 0;
					SpellMode = false;
					panel.bgSet("dungeon", "");
					panel.setValueBoolean("trapView", false);
					Gm.DUNGEON.viewSet();
					Gm.DUNGEON.selectAction("eventOut,0,0,0");
				} else {
					panel.bgSet("frameFull", "");
					int sel = Gm.DUNGEON.getValue("selPc");
					StringBuffer sbD = new StringBuffer(Gm.DUNGEON.getValueStr("returnClass"));
					sbD.append(",");
					sbD.append(String.valueOf(sel));
					panel.set("status", sbD.toString());
					panel.set("partyStatusStr", Gm.PARTY[Gm.getActiveParty()].statusGet());
					String message;
					
					if (CastKind == 0){
						int preSel = Gm.DUNGEON.getValue("preSel", 0);
						StringBuffer sbE = new StringBuffer(Gm.DUNGEON.getValueStr("oldSel", 0));
						sbE.append("<>180<>10<>");
						sbE.append(String.valueOf(preSel));
						panel.set("text", sbE.toString());
						panel.setValueStr("mode", "selectSpell");
						message = Gm.DEFAULT_MESAGE.get("CAST_DONE");
					} else {
						String heading = Gm.DEFAULT_MESAGE.get("USE_WHICH");
						StringBuffer itemList = new StringBuffer();
						int iNum = Gm.PC[CastChar].getItemNum();
						
						if (iNum > 0){
							// Kind is clamped to the last remaining item.
							if (Kind >= iNum){
								Kind = iNum - 1;
							}
							for (int h = 0; h < iNum; h++){
								if (h > 0){
									itemList.append("<br>");
								}
								itemList.append(Gm.PC[CastChar].getItemStr(h));
							}
						} else {
							iNum = 1;
							itemList = new StringBuffer(panel.strLengthFitBack("", 25));
						}
						
						int iMax = Gm.PC[CastChar].getValue("itemMaxNum");
						for (int j = iNum; j < iMax; j++){
							itemList.append("<br> ");
						}
						String sResult = itemList.toString();
						panel.clear("text");
						if (Gm.HELP_COMMENT){
							panel.set("text", heading + "<>147<>-1<>-1");
							int iNum2 = Gm.PC[CastChar].getItemNum();
							if (iNum2 == 0){
								panel.set("text", sResult + "<>130<>2<>-1");
							} else {
								StringBuffer sb8 = new StringBuffer(sResult);
								sb8.append("<>130<>2<>");
								sb8.append(String.valueOf(Kind));
								panel.set("text", sb8.toString());
							}
							if (iNum2 > 0){
								int item = Gm.PC[CastChar].getValue("item", Kind);
								int decided = Gm.PC[CastChar].getValue("itemDecided", Kind);
								StringBuffer sb9 = new StringBuffer("item,");
								sb9.append(String.valueOf(item));
								sb9.append(",");
								sb9.append(String.valueOf(decided));
								panel.setValueStr("linkComment", sb9.toString());
							}
						} else {
							panel.set("text", heading + "<>center<>-1<>-1");
							if (Gm.PC[CastChar].getItemNum() == 0){
								panel.set("text", sResult + "<>center<>2<>-1");
							} else {
								StringBuffer sb8 = new StringBuffer(sResult);
								sb8.append("<>center<>2<>");
								sb8.append(String.valueOf(Kind));
								panel.set("text", sb8.toString());
							}
						}
						message = Gm.DEFAULT_MESAGE.get("ITEM_USE_DONE");
					}
					panel.set("textTop", message + "<>center<>9<>-1");
					LocationView = 0;
					panel.paintRepaint();
				}
				Gm.EH.setFlag("keyNot", true);
			} else {
				// With no open view, a key after a PC spell picks the next screen by the MP left.
				if (CastKind == 0 && Kind > -1){	// using a spell
					int[] mag = Gm.PC[CastChar].getLearnedSpell(Kind, Lv, UseSituation);
					int mp = Gm.PC[CastChar].getValue("mp", Kind, Lv);
					if (PcSel2){
						if (mp < 1 && !Gm.PC[CastChar].getZeroMpSpell(Kind, Lv, mag)){
							panel.setValue("spellSel", 3, -1);
							panel.setValueStr("mode", "selectSpellLv");
						} else {
							panel.setValueStr("mode", "selectSpell");
						}					
					} else if (PcSel){
						// With PcSel, another PC-targeted cast is offered only if the MP covers
						// SPELL_CONSUMPTION_MP for this spell; otherwise the spell list stays when
						// getZeroMpSpell is true, else the level list opens.
						if (mp < Gm.SPELL_CONSUMPTION_MP[Kind][Lv][SpellNum]){
							if (Gm.PC[CastChar].getZeroMpSpell(Kind, Lv, mag)){
								panel.setValueStr("mode", "selectSpell");
							} else {
								panel.setValue("spellSel", 3, -1);
								panel.setValueStr("mode", "selectSpellLv");
							}	
						} else {
							panel.setValueStr("mode", "selectSpellPcSel");
						}
					} else {
						// Below 1 MP with getZeroMpSpell false, the level list opens with its
						// cursor reset; otherwise the spell list.
						if (mp < 1 && !Gm.PC[CastChar].getZeroMpSpell(Kind, Lv, mag)){
							panel.setValue("spellSel", 3, -1);
							panel.setValueStr("mode", "selectSpellLv");
						} else {
							panel.setValueStr("mode", "selectSpell");
						}
					}
					// A caster whose state is above 0 is sent back to the camp menu instead.
					if (Gm.PC[CastChar].getValue("state") > 0){
						panel.setValueStr("mode", "");
						Gm.DUNGEON.modeSet("campInspectMenu", 0, false);
					}
					SpellMode = false;
					panel.setValueBoolean("spellMode", false);
					panel.setValueBoolean("trapView", false);
					panel.clear("textTopAll");
					panel.paintRepaint();
					Gm.EH.setFlag("keyNot", true);
				} else if (CastKind == 3){	// using an item
					SpellMode = false;
					panel.setValueBoolean("trapView", false);
					panel.clear("textTopAll");
					panel.setValueStr("mode", "itemUse");
					panel.setValueStr("linkComment", "");
					int itemNum = Gm.PC[CastChar].getItemNum();
					// The item list reopens at slot Kind only when the caster has state 0 and
					// items left; otherwise the inspect menu.
					if (Gm.PC[CastChar].getValue("state") == 0 && itemNum > 0){
						Gm.DUNGEON.setValue("preSel", 3, Kind);
						int preSel = Gm.DUNGEON.getValue("preSel", 1);
						StringBuffer sb8 = new StringBuffer("campInspectItem,");
						sb8.append(String.valueOf(preSel));
						sb8.append(",0,0");
						Gm.DUNGEON.selectAction(sb8.toString());
					} else {
						int preSel = Gm.DUNGEON.getValue("preSel", 0);
						StringBuffer sb8 = new StringBuffer("campInspectMenu,");
						sb8.append(String.valueOf(preSel));
						sb8.append(",0,0");
						Gm.DUNGEON.selectAction(sb8.toString());
					}
					Gm.EH.setFlag("keyNot", true);
				}
			}
		} else {
			System.err.println("SpellEffect keyPress error");
		}
	}
	
	 /**
	 * do initialization of SpellEffect. 
	 */
	public void reset(){
		// Clears spell mode and the spell numbers; the other per-cast fields are reset by the next
		// spellEffect.
		SpellMode = false;
		
		MonsterSpell = -1;				// monster spell
		
		SpellNum = -1;					// spell number
	}

	/**
	 * Whether the keys go to this class.
	 */
	public boolean getSpellMode() {
		return SpellMode;
	}

	/**
	 * In each entry of data listed in indexes (split by ","), "my." becomes my and "target." becomes
	 * target.
	 */
	private String[] replaceMyAndTarget(String[] data, String indexes, String my, String target) {
		// indexes is a comma list such as "2" or "2,3"; each named entry is rewritten in place and
		// the same array is returned.
		for (String s : indexes.split(",")) {
			int i = Integer.parseInt(s);
			// my. is replaced before target.; with "pc." and "monster.", "my.str-target.ac"
			// becomes "pc.str-monster.ac".
			data[i] = Gm.replaceStr(Gm.replaceStr(data[i], "my\\.", my), "target\\.", target);
		}
		return data;
	}
}
