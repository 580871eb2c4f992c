package classFile;

/**
 * SpellEffect class is that process of the spell effect. 
 * <p>
 * This class handles the key input while a spell or an item effect is in progress. 
 */
public class SpellEffect {
	private GameMode Gm; 											// GameMode class
	private boolean SpellMode = false;							// spellMode
	private boolean PcSel;										// PcNumSel
	private boolean PcSel2;										// PcNumSel2
	private boolean Fizzle;										// spell was failed
	private boolean[] MapFloor;								// floor of the map which can be displayed
	private int UseSituation;									// situation where the spell is used
	private int CastKind;										// 0: spell, others: item (4: event)
	private int CastChar;										// caster
	private int Kind;											// kind of spell(or item)

	
	private int Lv;											// level of spell
	
	private int[] SelAry;										// floor, x, y and cursor of the starting location
	/**
	 * 0 when no view is open, 1 to 3 for the stages handled in keyPress.
	 */
	private int LocationView;									// location view state
	/**
	 * Map view: absolute floor index, x, y. Offset entry: offsets for floor, x, y, with [3] the
	 * row being edited.
	 */
	private int[] LocationNow;									// current location
	/**
	 * [0] == 1 drops floor selection, [1] == 1 takes the entered values as absolute, and [1] and
	 * [2] both 0 require the target to have been checked.
	 */
	private int[] SpellData;

	public int MonsterSpell = -1;								// monster spell

	public int SpellNum = -1;									// spell number
	
	 /**
	 * the key handler which is used in spell. 
	 * @param sData Handling key data
	 */
	public void keyPress(String sData){
		MainPanel panel = Gm.FRAME.MP;
		// Only UseSituation 1 is handled. LocationView picks the stage: 1 = result map shown, 2 =
		// choosing a teleport target, 3 = closing after the effect, anything else = returning to
		// the menus.
		if (UseSituation == 1){
			if (LocationView == 1 && Gm.getValueBoolean("mapView") &&(sData.equals("Up") || sData.equals("Down") || sData.equals("Right") || sData.equals("Left"))){// change the view floor
				
				int preSel = SelAry[0];
				int floorMinMax = Gm.DUNGEON.getValue("floorMinMax", 2);
				if (sData.equals("Up")){
					// Up and Down step to the nearest displayable floor above or below. Right
					// jumps to the lowest and Left to the highest. If no floor matches, SelAry[0]
					// stays as it was. MapFloor needs at least floorMinMax[2] entries.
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
				// Redraws only if the floor changed, so a key with no floor to move to does
				// nothing visible.
				if (preSel != SelAry[0]){
					Gm.DUNGEON.mpMapSet(SelAry[0]);
					// The start cursor is drawn only on the party's current floor; other floors
					// get -1 for x, y and cursor.
					if (SelAry[0] == Gm.DUNGEON.getValue("dFloor")){
						spellMapView(SelAry[0], SelAry[1], SelAry[2], SelAry[3]);
					} else {
						spellMapView(SelAry[0], -1, -1, -1);
					}
					panel.paintRepaint();
				}
			} else if (LocationView == 1){	// when the map is displayed on a location view
				if (Gm.getValueBoolean("mapView")){
					// The event handler's loop flag and string are cleared before the map is taken
					// down, on every exit path.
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
						int i1 = Gm.DUNGEON.getValue("preSel", 0);
						StringBuffer sb2 = new StringBuffer(Gm.DUNGEON.getValueStr("oldSel", 0));
						// The previous spell list is shown again with preSel[0] appended last.
						sb2.append("<>180<>10<>");
						sb2.append(String.valueOf(i1));
						panel.set("text", sb2.toString());
						panel.setValueStr("mode", "selectSpell");
					} else {
						String str = Gm.DEFAULT_MESAGE.get("USE_WHICH");
						StringBuffer sb3 = new StringBuffer();
						int num = Gm.PC[CastChar].getItemNum();
						for (int i2 = 0; i2 < num; i2++){
							if (i2 > 0){
								sb3.append("<br>");
							}
							sb3.append(Gm.PC[CastChar].getItemStr(i2));
						}
						int max = Gm.PC[CastChar].getValue("itemMaxNum");
						// Pads the item list to itemMaxNum rows so its height stays fixed: 3 items
						// with a maximum of 8 add 5 blank rows.
						for (int i3 = num; i3 < max; i3++){
							sb3.append("<br> ");
						}
						String sResult = sb3.toString();
						panel.clear("text");
						if (Gm.HELP_COMMENT){
							panel.set("text", str + "<>147<>-1<>-1");
							StringBuffer sb4 = new StringBuffer(sResult);
							sb4.append("<>130<>2<>");
							sb4.append(String.valueOf(Kind));
							panel.set("text", sb4.toString());
							int i3 = Gm.PC[CastChar].getValue("item", Kind);
							int fNum = Gm.PC[CastChar].getValue("itemDecided", Kind);
							StringBuffer sb5 = new StringBuffer("item,");
							sb5.append(String.valueOf(i3));
							sb5.append(",");
							sb5.append(String.valueOf(fNum));
							panel.setValueStr("linkComment", sb5.toString());
						} else {
							panel.set("text", str + "<>center<>-1<>-1");
							StringBuffer sb4 = new StringBuffer(sResult);
							sb4.append("<>center<>2<>");
							sb4.append(String.valueOf(Kind));
							panel.set("text", sb4.toString());
						}
					}
				} else {
					panel.clear("textTop");
				}
				panel.set("partyStatusStr", Gm.PARTY[Gm.getActiveParty()].statusGet());
				String str2;
				if (Fizzle){
					str2 = "FIZZLE";
				} else {
					if (CastKind == 0){
						str2 = "CAST_DONE";
					} else {
						str2 = "ITEM_USE_DONE";
					}
				}
				String str3 = Gm.DEFAULT_MESAGE.get(str2);
				panel.set("textTop", str3 + "<>center<>9<>-1");
				// With LocationView at 0, the next key reaches the final branch, which picks the
				// menu to return to.
				LocationView = 0;
				panel.paintRepaint();
				Gm.EH.setFlag("keyNot", true);
			} else if (LocationView == 2){	// choosing the destination of a teleport
				if (Gm.getValueBoolean("mapView")){					
					if (sData.equals("RealEnter") || sData.equals("Enter")){
						Gm.SOUND.sePlay("spell");
						Gm.EH.setFlag("loop", false);
						Gm.EH.setString("loop", "");
						panel.clear("location");
						panel.clear("mapLocation");
						panel.setValueBoolean("trapView", false);
						// Fizzle test. && binds tighter than ||, so this reads: (SpellData[1] == 0
						// and either the target is not yet checked while SpellData[2] == 0, or the
						// target floor is marked notWarp) or spaceTeleportCheck is true.
						// spaceTeleportCheck alone is enough to fizzle, whatever SpellData holds.
						if (SpellData[1] == 0 && (SpellData[2] == 0 && !Gm.DUNGEON.getCheckedSpace(Gm.DUNGEON.getValue("dungeonNumber"), LocationNow[0], LocationNow[1], LocationNow[2]) || Gm.DUNGEON.getValueBoolean("notWarp", LocationNow[0])) || spaceTeleportCheck(LocationNow[0], LocationNow[1], LocationNow[2])){
							Gm.EH.setFlag("loop", false);
							Gm.EH.setString("loop", "");
							panel.bgSet("frameFull", "");
							panel.clear("mapLocation");
							panel.clear("location");
							panel.clear("textAll");
							String str5 = Gm.DUNGEON.getValueStr("returnClass");
							int sel = Gm.DUNGEON.getValue("selPc");
							StringBuffer sb6 = new StringBuffer(str5);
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
								String str6 = Gm.DEFAULT_MESAGE.get("USE_WHICH");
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
									panel.set("text", str6 + "<>147<>-1<>-1");
									sb7.append("<>130<>2<>");
									sb7.append(String.valueOf(Kind));
									panel.set("text", sb7.toString());
									int i3 = Gm.PC[CastChar].getValue("item", Kind);
									int decided = Gm.PC[CastChar].getValue("itemDecided", Kind);
									StringBuffer sb8 = new StringBuffer("item,");
									sb8.append(String.valueOf(i3));
									sb8.append(",");
									sb8.append(String.valueOf(decided));
									panel.setValueStr("linkComment", sb8.toString());
								} else {
									panel.set("text", str6 + "<>center<>-1<>-1");
									sb7.append("<>center<>2<>");
									sb7.append(String.valueOf(Kind));
									panel.set("text", sb7.toString());
								}
							}
							// A fizzle here leaves SpellMode set; the final branch clears it on
							// the next key.
							LocationView = 0;
							String str7 = Gm.DEFAULT_MESAGE.get("FIZZLE");
							panel.set("textTop", str7 + "<>center<>9<>-1");
							panel.paintRepaint();
							Gm.EH.setFlag("keyNot", true);
						} else {
							SpellMode = false;
							panel.bgSet("dungeon", "");
							Gm.DUNGEON.setValueStr("mode", "");
							int activeParty = Gm.getActiveParty();
							int moved = 0;
							if (SelAry[0] != LocationNow[0]){	// move to other floor
								moved = 1;
								int vision = Gm.DUNGEON.getValue("dVision");
								// Light state on the new floor. dVision 1001 or -1001 clears both
								// the party's vision and its light, then sets -1002 if the target
								// floor is lit. A lit floor also turns 0 into -1002. -1002 drops
								// back to 0 only when neither the party's light nor the floor is
								// lit.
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
								// These steps run only on a floor change: effect expiry, the
								// checked monster room list, the target floor's flags with "-"
								// turned into "<>", and its image.
								Gm.PARTY[activeParty].spellEffectEndCheck(1);	// check the spell effect expiration 
								Gm.DUNGEON.checkedMonsterRoomClear(false);		// clear the checked monster room list
								Gm.controlFlag(Gm.replaceStr(Gm.DUNGEON.getValueStr("flag", LocationNow[0]), "\\-", "<>"));
								panel.setDungeonImage(Gm.DUNGEON.getValueStr("dungeonImage", LocationNow[0]));
							}
							Gm.PARTY[activeParty].setValue("floor", LocationNow[0]);
							// preX/preY get the arrival point as well as the party's x/y.
							Gm.DUNGEON.setValue("preX", LocationNow[1]);							// record the current location
							Gm.DUNGEON.setValue("preY", LocationNow[2]);
							Gm.PARTY[activeParty].setValue("x", LocationNow[1]);
							Gm.PARTY[activeParty].setValue("y", LocationNow[2]);
							if (Gm.DUNGEON.getValueBoolean("partyStatus")){
								Gm.PARTY[activeParty].statusSet();				// View party's status
							} else {
								panel.clear("partyStatus");
							}
							String str8;
							if (Gm.DUNGEON.getValueBoolean("floorMusicCheck", LocationNow[0])){
								str8 = Gm.DUNGEON.getValueStr("floorMusic", LocationNow[0]);
							} else {
								str8 = Gm.DUNGEON.getValueStr("music");
							}
							Gm.SOUND.bgmPlay(str8);
							// Saves only when the floor changed and SAVE_FLOOR_MOVED is set.
							if (moved == 1 && Gm.SAVE_FLOOR_MOVED == true){
								Gm.save("The floor is moved");
							}
							// warpOut comes last, after floor, position, status and music are set
							// for the destination.
							Gm.DUNGEON.warpOut();
						}
					} else if (sData.equals("Escape") || sData.equals("Cancel")){	// back to the floor selection
						Gm.EH.setFlag("loop", false);
						Gm.EH.setString("loop", "");
						panel.bgSet("frameFull", "");
						panel.clear("mapLocation");
						Gm.SOUND.sePlay("cancel");
						// Escape goes back to choosing a floor. With SpellData[0] set to 1 the
						// floor list is reopened from the start; otherwise the current target
						// floor is reselected.
						if (SpellData[0] == 1){
							selectAction("floorSelect,-1,0,0");
						} else {
							floorSelect(LocationNow[0]);
						}
					} else {
						Gm.SOUND.sePlay("select");
						int maxX = Gm.DUNGEON.getValue("width") - 1;
						int maxY = Gm.DUNGEON.getValue("height") - 1;
						if (sData.equals("Up")){
							// Up raises y and Down lowers it. x and y wrap inside 0..width-1 and
							// 0..height-1.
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
						// Unless SpellData[1] is 1, the entered values are offsets and are added
						// to the start in SelAry. From here on LocationNow holds absolute floor,
						// x, y.
						if (SpellData[1] != 1){	// relative to the starting location
							LocationNow[0] = SelAry[0] + LocationNow[0];
							LocationNow[1] = SelAry[1] + LocationNow[1];
							LocationNow[2] = SelAry[2] + LocationNow[2];
						}
						panel.clear("textTop");
						panel.setValueStr("linkComment", "");
						// Same fizzle test as the map-view branch, but here a true result can
						// still move the party: the bounds check below decides between a plain
						// fizzle and going out of range.
						if (SpellData[1] == 0 && (SpellData[2] == 0 && !Gm.DUNGEON.getCheckedSpace(Gm.DUNGEON.getValue("dungeonNumber"), LocationNow[0], LocationNow[1], LocationNow[2]) || Gm.DUNGEON.getValueBoolean("notWarp", LocationNow[0])) || spaceTeleportCheck(LocationNow[0], LocationNow[1], LocationNow[2])){
							int floorMin = Gm.DUNGEON.getValue("floorMinMax", 0);
							int floor = floorMin + LocationNow[0];
							// Turns a floor index into the shown floor number, which has no 0 when
							// numbering starts below it. With floorMinMax[0] = -2, indexes 0, 1,
							// 2, 3 give -2, -1, 1, 2.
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
							// Target inside the map on a real floor: nothing moves and the menu
							// comes back with the fizzle message.
							if (outX != 1 && outY != 1 && LocationNow[0] >= 0 && LocationNow[0] <= maxFloor){	// inside the dungeon: the spell fizzles
								if (CastKind == 0){
									panel.setValueStr("mode", "selectSpell");
								} else {
									String str6 = Gm.DEFAULT_MESAGE.get("USE_WHICH");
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
										panel.set("text", str6 + "<>147<>-1<>-1");
										sb7.append("<>130<>2<>");
										sb7.append(String.valueOf(Kind));
										panel.set("text", sb7.toString());
										int i3 = Gm.PC[CastChar].getValue("item", Kind);
										int decided = Gm.PC[CastChar].getValue("itemDecided", Kind);
										StringBuffer sb8 = new StringBuffer("item,");
										sb8.append(String.valueOf(i3));
										sb8.append(",");
										sb8.append(String.valueOf(decided));
										panel.setValueStr("linkComment", sb8.toString());
									} else {
										panel.set("text", str6 + "<>center<>-1<>-1");
										sb7.append("<>center<>2<>");
										sb7.append(String.valueOf(Kind));
										panel.set("text", sb7.toString());
									}
								}
								LocationView = 0;
								String str7 = Gm.DEFAULT_MESAGE.get("FIZZLE");
								panel.set("textTop", str7 + "<>center<>9<>-1");
								panel.paintRepaint();
								Gm.EH.setFlag("keyNot", true);
							} else {	// range over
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
								// Out of range, the party is put at floor 0, (0, 0). That space
								// becomes "mid-air" only when the shown floor number is above 1
								// and the target is off the map sideways or above the top floor;
								// otherwise it becomes "a".
								if (floor > 1 && (outX == 1 || outY == 1 || LocationNow[0] > maxFloor)){
									Gm.DUNGEON.setValueSpace(0, 0, 0, "mid-air");
								} else {
									Gm.DUNGEON.setValueSpace(0, 0, 0, "a");
								}
								Gm.DUNGEON.warpOut();
							}
						} else {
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
							String str8;
							if (Gm.DUNGEON.getValueBoolean("floorMusicCheck", LocationNow[0])){
								str8 = Gm.DUNGEON.getValueStr("floorMusic", LocationNow[0]);
							} else {
								str8 = Gm.DUNGEON.getValueStr("music");
							}
							Gm.SOUND.bgmPlay(str8);
							if (moved == 1 && Gm.SAVE_FLOOR_MOVED == true){
								Gm.save("The floor is moved");
							}
							Gm.DUNGEON.warpOut();
						}
					} else if (sData.equals("Escape") || sData.equals("Cancel")){
						// Cancel from offset entry ends the effect without casting: spells return
						// to selection, items reopen the list at preSel[1].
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
						Gm.SOUND.sePlay("select");
						int maxFloor = Gm.DUNGEON.getValue("floorMinMax", 2) - 1;
						int maxX = Gm.DUNGEON.getValue("width") - 1;
						int maxY = Gm.DUNGEON.getValue("height") - 1;
						if (sData.equals("Up")){
							// LocationNow[3] is the row being edited: 2 = x, 3 = y, 4 = floor.
							// When SpellData[0] is 1 the floor row is skipped, so the cursor
							// cycles through rows 2 and 3 only.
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
							if (LocationNow[3] == 2){
								LocationNow[1]++;
								if (LocationNow[1] > maxX){
									// Offsets wrap within -max..max. With width 20, maxX is 19 and
									// x runs -19..19; Right at 19 goes to -19.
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
				// For an event there is no menu to return to, so control goes back to the dungeon
				// through eventOut.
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
					String str1;
					
					if (CastKind == 0){
						int preSel = Gm.DUNGEON.getValue("preSel", 0);
						StringBuffer sbE = new StringBuffer(Gm.DUNGEON.getValueStr("oldSel", 0));
						sbE.append("<>180<>10<>");
						sbE.append(String.valueOf(preSel));
						panel.set("text", sbE.toString());
						panel.setValueStr("mode", "selectSpell");
						str1 = Gm.DEFAULT_MESAGE.get("CAST_DONE");
					} else {
						String str = Gm.DEFAULT_MESAGE.get("USE_WHICH");
						StringBuffer s1 = new StringBuffer();
						int iNum = Gm.PC[CastChar].getItemNum();
						
						if (iNum > 0){
							// The used item may have been consumed, so the cursor is pulled back
							// onto the last remaining item. Three items with Kind 2 become two
							// items with Kind 1.
							if (Kind >= iNum){
								Kind = iNum - 1;
							}
							for (int h = 0; h < iNum; h++){
								if (h > 0){
									s1.append("<br>");
								}
								s1.append(Gm.PC[CastChar].getItemStr(h));
							}
						} else {
							// An empty inventory still shows one blank row, so padding starts at 1
							// and the list keeps itemMaxNum rows.
							iNum = 1;
							s1 = new StringBuffer(panel.strLengthFitBack("", 25));
						}
						
						int iMax = Gm.PC[CastChar].getValue("itemMaxNum");
						for (int j = iNum; j < iMax; j++){
							s1.append("<br> ");
						}
						String sResult = s1.toString();
						panel.clear("text");
						if (Gm.HELP_COMMENT){
							panel.set("text", str + "<>147<>-1<>-1");
							int iNum2 = Gm.PC[CastChar].getItemNum();
							// Reads the item count again because iNum was set to 1 above for an
							// empty list.
							if (iNum2 == 0){
								panel.set("text", sResult + "<>130<>2<>-1");
							} else {
								StringBuffer sb8 = new StringBuffer(sResult);
								sb8.append("<>130<>2<>");
								sb8.append(String.valueOf(Kind));
								panel.set("text", sb8.toString());
							}
							if (iNum2 > 0){
								int i3 = Gm.PC[CastChar].getValue("item", Kind);
								int decided = Gm.PC[CastChar].getValue("itemDecided", Kind);
								StringBuffer sb9 = new StringBuffer("item,");
								sb9.append(String.valueOf(i3));
								sb9.append(",");
								sb9.append(String.valueOf(decided));
								panel.setValueStr("linkComment", sb9.toString());
							}
						} else {
							panel.set("text", str + "<>center<>-1<>-1");
							if (iNum == 0){
								panel.set("text", sResult + "<>center<>2<>-1");
							} else {
								StringBuffer sb8 = new StringBuffer(sResult);
								sb8.append("<>center<>2<>");
								sb8.append(String.valueOf(Kind));
								panel.set("text", sb8.toString());
							}
						}
						str1 = Gm.DEFAULT_MESAGE.get("ITEM_USE_DONE");
					}
					panel.set("textTop", str1 + "<>center<>9<>-1");
					LocationView = 0;
					panel.paintRepaint();
				}
				Gm.EH.setFlag("keyNot", true);
			} else {
				// Other CastKind values, or a spell with Kind below 0, do nothing here and do not
				// set keyNot.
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
						// SpellNum indexes the cost table, so it must be a valid index whenever
						// PcSel is set. If enough MP is left for another cast, the caster goes
						// back to target selection. Otherwise they go back to spell selection only
						// for a zero-MP spell, and to level selection if not.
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
						if (mp < 1 && !Gm.PC[CastChar].getZeroMpSpell(Kind, Lv, mag)){
							panel.setValue("spellSel", 3, -1);
							panel.setValueStr("mode", "selectSpellLv");
						} else {
							panel.setValueStr("mode", "selectSpell");
						}
					}
					// A caster whose state is above 0 always returns to the camp inspect menu,
					// overriding the choice made above.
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
					int i1 = Gm.PC[CastChar].getItemNum();
					// The item list is reopened at the used item only if the caster's state is 0
					// and items remain; otherwise the camp menu opens at preSel[0].
					if (Gm.PC[CastChar].getValue("state") == 0 && i1 > 0){
						Gm.DUNGEON.setValue("preSel", 3, Kind);
						int preSel = Gm.DUNGEON.getValue("preSel", 1);
						StringBuffer sb8 = new StringBuffer("campInspectItem,");
						sb8.append(String.valueOf(preSel));
						sb8.append(",0,0");
						Gm.DUNGEON.selectAction(sb8.toString());
					} else {
						int i2 = Gm.DUNGEON.getValue("preSel", 0);
						StringBuffer sb8 = new StringBuffer("campInspectMenu,");
						sb8.append(String.valueOf(i2));
						sb8.append(",0,0");
						Gm.DUNGEON.selectAction(sb8.toString());
					}
					Gm.EH.setFlag("keyNot", true);
				}
			}
		} else {
			// Any other UseSituation is only reported.
			System.err.println("SpellEffect keyPress error");
		}
	}
	
	 /**
	 * do initialization of SpellEffect. 
	 */
	public void reset(){
		// Resets only the mode and the two spell numbers; all other fields keep their values until
		// set again.
		SpellMode = false;
		
		MonsterSpell = -1;				// monster spell
		
		SpellNum = -1;					// spell number
	}
}
