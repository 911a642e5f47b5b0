import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenuScreen implements UiConstants {
	
	public boolean inGame = false;
	public static byte selectedIndex = 0;//当前选中菜单项
	public static byte state = -2;//0主界面,1声音设定,3帮助,5保存成功,6暂停界面,-2启动画面
	public int frameCount;//状态8下的帧计数器
	private SpriteAnimation helpSprite,toggleSprite;
	public SpriteAnimation menuItemSprite,scrollArrows;
	private SpriteAnimation selectorSprite;
	public Image bgImage,cursorImage,frameImage,sceneImage;
	private Image introLogoFirst,introLogoSecond;
	private byte savedIndex;//暂存光标选中项,用于进入子菜单返回时
	private byte countdown;//启动画面的剩余时间(帧)
	private int subMode;//0没有子窗口,1关于,2帮助文本
	public String messages[]={//可查看文本
	"宋朝年间江西地方离城三十里，有一座高山，名为青峰岭，内有灵禽异兽，怪木层生，而洞府中生有不少有道的狐仙，但一些道行较差的狐则为祸地方制造事端，被人冠上妖狐的骂名，其中以梅花洞的四只妖狐为祸最大，致使地方上谈狐色变。",
	"玩家所扮演的主角月素是一个修道千年成仙的狐仙，她不顾自己有孕在身，历经千难万苦救回了被妖狐掳走的相公。在游戏中，玩家会遇到许多敌人，当玩家每升到一定的等级会学到威力更大的技能，玩家要充分利用各种技能才能轻松的进行游戏。本游戏除了主线任务外，还有隐藏任务。如果能完成隐藏任务，将会得到丰厚的奖励。",
	"方向键/数字键2、4、6、8：控制主角行走/n确定键/数字5键：确定，跳过对话/n左软键：确定/菜单/n右软键：返回/属性",
	"该产品Android版本由示例发行商代理发行\n客服邮箱：service@publisher.example",
	"月素用灵芝草给春明媚服用拔除体内妖毒之气，带着春明媚回到了城里，春家见到儿子平安归来，便大宴数日，八个月后月素产下了一名女婴，取名为春悦，一家三口幸福的过十几年，月素终于得道升为天仙化气而去，了结了这段缘份。",
	"千年狐仙月素仙子，为了圆一段三世情缘而嫁给了凡人。但青峰岭梅花洞中的四只道行不浅，生性邪恶的狐妖妄图掠走月素仙子的丈夫以破坏这一美好姻缘。有情人能否终团圆？这就需要玩家你的帮助了。"};
	private byte[] menuOrder={0,2,3,4,5};//没有存档时主菜单各项对应的图块
	private byte wobbleX,wobbleY,wobbleZ,wobbleW;//菜单项晃动偏移
	private byte wobblePhase;//晃动相位
	public boolean soundOn = false;//是否开启音效音乐
	
	public boolean loadingSave = false;
	private boolean subScreenOpen = false;//是否显示文本子窗口(关于/帮助)
	private  int fadeStep=10;//闪烁字体渐现渐隐步进值
	private int fadeLevel=0;//文字明暗度
	private byte scrollPhase = 0;//滚动箭头晃动相位
	public boolean scrollEnabled = false;
	/************************暂停菜单项*************************/
	private SpriteAnimation gameMenuSprite=null;//暂停菜单选项框
	private GameScreen canvas;
	private SpriteAnimation menuIconSprite=null;//暂停菜单选项图标
	
	public GameMenuScreen(GameScreen canvas) {
		// selectedIndex and state are static, so every instance shares them.
		selectedIndex = 0;
		countdown = 60;//启动画面展示时间
		subScreenOpen = false;
		this.canvas = canvas;
		soundOn = true;//默认音效打开
		inGame = false;//表示还未进入游戏
		introLogoFirst = GameScreen.loadImage("/images/logo1.png");//游戏LOGO
		introLogoSecond = GameScreen.loadImage("/images/logo0.png");//游戏LOGO
		GameScreen.screenState = 1;
	}
	
	 private void drawPauseMenu(Graphics g) {

			canvas.drawGame(g);
			for (int i=0;i<6;i++) {
				if (i==GameMenuScreen.selectedIndex) {
					gameMenuSprite.drawAtCell(g, 0, i*15, 1);//选项框选中光标
					menuIconSprite.drawAtCell(g, 3, i*15+2, i*2+1);//选项图标
				} else {
					gameMenuSprite.drawAtCell(g, 0, i*15, 0);//选项框未选中光标
					menuIconSprite.drawAtCell(g, 3, i*15+2, i*2);//选项图标
				}
			}
			
			canvas.drawSoftKeys(g,1,2);
		}
	 private void drawMainMenu(Graphics g) {
			
			// The four cells of the selected item each get their own offset, and the phase
			// advances every frame through 4 patterns.
			switch (wobblePhase) {
			case 0:
				wobbleX=1;
				wobbleY=0;
				wobbleZ=-1;
				wobbleW=0;
				break;
			case 1:
				wobbleX=0;
				wobbleY=1;
				wobbleZ=0;
				wobbleW=-1;
				break;
			case 2:
				wobbleX=-1;
				wobbleY=0;
				wobbleZ=1;
				wobbleW=0;
				break;
			case 3:
				wobbleX=0;
				wobbleY=-1;
				wobbleZ=0;
				wobbleW=1;
				break;
			default:
				break;
			}
			wobblePhase++;
			wobblePhase %= 4;

			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.drawImage(bgImage, 0, 0, 20);
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			if (canvas.loadSave(0)) {
				for (int i=0;i<6;i++) {
					if (i==GameMenuScreen.selectedIndex) {
						// Each menu item is four 14-pixel cells in a row, at x 180, 194, 208 and
						// 222, and item i uses cells i*4 to i*4+3. Only the selected item gets the
						// per-cell wobble offsets.
						menuItemSprite.drawAtCell(g, 180, 320-118+wobbleX+i*20, i*4);//选中项晃动
						menuItemSprite.drawAtCell(g, 194, 320-118+wobbleY+i*20, i*4+1);
						menuItemSprite.drawAtCell(g, 208, 320-118+wobbleZ+i*20, i*4+2);
						menuItemSprite.drawAtCell(g, 222, 320-118+wobbleW+i*20, i*4+3);
					} else {
						menuItemSprite.drawAtCell(g, 180, 202+i*20, i*4);
						menuItemSprite.drawAtCell(g, 194, 202+i*20, i*4+1);
						menuItemSprite.drawAtCell(g, 208, 202+i*20, i*4+2);
						menuItemSprite.drawAtCell(g, 222, 202+i*20, i*4+3);
					}
				}	
				
				// The selector marks sit 3 pixels above the row: 202-3=199.
				selectorSprite.drawAtCell(g, 230, 199+selectedIndex*20, 1);
				selectorSprite.drawAtCell(g, 176, 199+selectedIndex*20, 0);//左边选中待选项
				
			} else {
				for (int i=0;i<menuOrder.length;i++) {
					if (i==GameMenuScreen.selectedIndex) {
						// menuOrder maps each visible row to the cell group it shows, so cell
						// group 1 is never drawn when no save exists.
						menuItemSprite.drawAtCell(g, 180, 320-98+wobbleX+i*20, menuOrder[i]*4);//选中项晃动
						menuItemSprite.drawAtCell(g, 194, 320-98+wobbleY+i*20, menuOrder[i]*4+1);
						menuItemSprite.drawAtCell(g, 208, 320-98+wobbleZ+i*20, menuOrder[i]*4+2);
						menuItemSprite.drawAtCell(g, 222, 320-98+wobbleW+i*20, menuOrder[i]*4+3);
					} else {
						menuItemSprite.drawAtCell(g, 180, 222+i*20, menuOrder[i]*4);
						menuItemSprite.drawAtCell(g, 194, 222+i*20, menuOrder[i]*4+1);
						menuItemSprite.drawAtCell(g, 208, 222+i*20, menuOrder[i]*4+2);
						menuItemSprite.drawAtCell(g, 222, 222+i*20, menuOrder[i]*4+3);
					}
				}	
				
				selectorSprite.drawAtCell(g, 230, 219+selectedIndex*20, 1);
				selectorSprite.drawAtCell(g, 176, 219+selectedIndex*20, 0);//左边选中待选项
				
			}
			
			GameScreen.pauseMs(100);
		}
	 /** 游戏启动LOGO等的暗淡变化动画 */
	    private void drawIntro(Graphics g){
	    	if(countdown>40){
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.drawImage(introLogoSecond, 120, 160,3);			
			}else if(countdown>20){
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.drawImage(introLogoFirst, 120, 160,3);	
			}else if(countdown>0){
				g.drawImage(bgImage,120,0,17);
				// The argument runs from 0 to 19 as countdown falls from 20 to 1. In mode 1 the
				// white tiles shrink away, each row starting 3 frames after the one above it.
				drawBlinds(g, 0xffffff, 20-countdown, 11, 1);
			}
			// This switch runs before countdown is decremented, so each case fires on exactly one
			// frame. Loading is spread across frames 55 down to 5.
			switch(countdown){
				case 55:
					canvas.initModules();
					break;
				case 45:
					canvas.initAssets();
					break;
				case 38:
					// Its last use is at countdown 41, so it is only dropped after it is no longer
					// shown.
					if (introLogoSecond != null)introLogoSecond=null;
					break;
				case 35:
					GameScreen.playSound("0");//游戏背景音乐
					break;
				case 32:
					// The background must exist by countdown 20, when the blinds phase starts
					// drawing it.
					bgImage = GameScreen.loadImage("/images/game.png");//主界面背景
					break;
				case 30:
					canvas.loadTalkImages();
					break;
				case 21:
					// These sprites are needed once countdown reaches 0 and the main menu starts
					// drawing.
					selectorSprite = new SpriteAnimation(GameScreen.loadImage("/images/menu4.png"),10, 20);//左侧选项尖角
					toggleSprite = new SpriteAnimation(GameScreen.loadImage("/images/menu2.png"),13, 10);
					menuItemSprite = new SpriteAnimation(GameScreen.loadImage("/images/menu0.png"),14, 14);//主界面右侧菜单项
					break;
				case 18:
					// Last drawn at countdown 21.
					if(introLogoFirst!=null)introLogoFirst=null;
					GameScreen.pauseMs(40);
					break;
				case 15:
					cursorImage=GameScreen.loadImage("/images/menu5.png");//子菜单界面光标图
					menuIconSprite = new SpriteAnimation(GameScreen.loadImage("/images/game_menu.png"),35, 11);//暂停菜单选项图标
					gameMenuSprite = new SpriteAnimation(GameScreen.loadImage("/images/gamemenu.png"), 41, 15);//暂停菜单选项框
					break;
				case 12:
					helpSprite = new SpriteAnimation(GameScreen.loadImage("/images/help.png"), 49, 13);//帮助界面选项图
					scrollArrows = new SpriteAnimation(GameScreen.loadImage("/images/scroll_arrows.png"), 9, 8);//文本窗口滚动箭头图
					break;
					case 10:
						canvas.initWorld();
						break;
					case 5:
						canvas.initPlayer();
						break;
			}
			if(countdown>0)countdown--;
			if(countdown==0){
				state=0;//退出启动画面,进入主菜单
				selectedIndex=0;
			}	
	    }
	    private void drawHelpMenu(Graphics g) {

			drawFrame(g);

			drawOutlinedText(g, 120, 30, "游  戏  帮  助",0x584cad,0xdbe803,17);
			for (int i = 0; i < 3; i++) {
				if (selectedIndex==i) {
					g.drawImage(cursorImage,42,90+i*50,20);
					helpSprite.drawAtCell(g, 95, 90+i*50, i*2+1);
				} else {
					helpSprite.drawAtCell(g, 95, 90+i*50, i*2);
				}
			}	
			canvas.drawSoftKeys(g,-1,2);

		}
	    private void drawSoundMenu(Graphics g) {
			drawFrame(g);
			drawOutlinedText(g, 120, 30, "声  音  设  置", 0x584cad,0xdbe803,17);
			switch (selectedIndex) {
			case 0:
				drawOutlinedText(g, 120, 110, "声音  开", 0x584cad,0xdbe803,17);
				drawOutlinedText(g, 120, 180, "声音  关", 0x584cad,0xe3e4e5,17);
				g.drawImage(cursorImage,40,112,20);
				
				break;
			case 1:
				drawOutlinedText(g, 120, 110, "声音  开", 0x584cad,0xe3e4e5,17);
				drawOutlinedText(g, 120, 180, "声音  关", 0x584cad,0xdbe803,17);
				g.drawImage(cursorImage,40,182,20);
				
				break;
			default:
				break;
			}
		}
	    private void drawBagPrompt(Graphics g) {
			canvas.drawGame(g);
			// Everything between the two translate calls is drawn 180 pixels to the right. The
			// calls must stay paired, or all later drawing is shifted.
			g.translate(180, 0);

			BagScreen.bagTitleImage.drawAtCell(g, 15, 257, selectedIndex);
			// toggleActive is set by each cursor move in state 9, so the two toggle cells are
			// drawn 1 pixel inward for one frame and then at rest.
			if (toggleActive) {
				toggleSprite.drawAtCell(g, 1, 259, 0);
				toggleSprite.drawAtCell(g, 41, 259, 1);
				toggleActive=false;
			} else {
				toggleSprite.drawAtCell(g, 0, 259, 0);
				toggleSprite.drawAtCell(g, 42, 259, 1);
			}

			g.translate(-180, 0);
			canvas.drawSoftKeys(g,-1,2);
			
		}
	    private boolean toggleActive;
	    private void moveSelection(byte dir){
	    	// While a text window is open, direction keys go to canvas.scrollMessages instead of the menu
	    	// cursor.
	    	if(subScreenOpen) {
				canvas.scrollMessages(dir);
				return;
			}
	    	switch (state) {
			case 0:
				if (inGame) {
					
					// Adding the item count before the modulo keeps a step of -1 from going
					// negative in this signed byte. For example, from 0: 0+(-1+6)=5, and 5%6=5,
					// the last item.
					selectedIndex+=dir+6;
					selectedIndex%=6;
				} else {
					wobblePhase=0;
					if (canvas.loadSave(0)) {
						selectedIndex+=dir+6;
						selectedIndex%=6;
					} else {
						// Without a save the main menu has only the five rows of menuOrder, so the
						// cursor wraps at 5 instead of 6.
						selectedIndex+=dir+5;
						selectedIndex%=5;
					}
				}
				break;
			case 3:
				selectedIndex+=3+dir;
				selectedIndex%=3;
				break;
			case 9:
				toggleActive = true;
				selectedIndex+=5+dir;
				selectedIndex%=5;
				break;
			case 1://左右
				selectedIndex+=2+dir;
				selectedIndex%=2;
				break;
			default://其余状态只有一项
				selectedIndex=0;
				break;
	    	}	
	    }
	    private void confirmSelection(){
	    	if(subScreenOpen)return;
			switch (state) {
					case 9:
						switch (GameMenuScreen.selectedIndex) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
							GameScreen.bag.mode=GameMenuScreen.selectedIndex;
							canvas.changeScreen((byte) 2);
							break;
						default:
							break;
						}
						break;
					case -2:
						break;
					case 0:
						if(inGame){
						switch (GameMenuScreen.selectedIndex) {
						//(0继续游戏)
						case 0:
							GameMenuScreen.selectedIndex=0;
							GameScreen.screenState=0;
							break;
						case 1://存档
							canvas.saveGame();
							state=5;
							GameMenuScreen.selectedIndex=0;
							// savedIndex remembers which item opened a sub-screen, so that
							// returning puts the cursor back on it.
							savedIndex=1;
							break;
						case 2:
							state = 1;
							// The sound screen opens with the cursor on the current setting: 0 for
							// on, 1 for off.
							if (soundOn) {
								selectedIndex = 0;
							} else {
								selectedIndex = 1;
							}
							savedIndex = 2;
							break;
						case 3:
							state = 3;
							selectedIndex = 0;
							savedIndex = 3;
							break;
						case 4:
							GameScreen.tileMap.clear();//废置当前地图
							// The main menu images must be back before state 0 draws the title
							// menu.
							loadResources();
							selectedIndex=0;
							state=0;
							inGame=false;
							break;
						case 5:
							canvas.endRun();
							break;
						}	
					}else{
						if (canvas.loadSave(0)) { 
							switch (GameMenuScreen.selectedIndex) {
							case 0:
								splitText(messages[5],210);//开场
								canvas.changeScreen((byte) 8);
								BagScreen.mainTaskText = 0;
								BagScreen.hiddenTaskText = 12;
								// Frees the main menu images while the story text is shown;
								// loadResources reloads them on return.
								releaseResources();
								break;
							case 1:
								if (canvas.loadSave(0)) {
									// loadingSave is true only while changeScreen runs.
									loadingSave = true;
									GameScreen.showStageName=true;
									canvas.changeScreen((byte) 5);
									loadingSave = false;
									inGame=true;
									// State -3 has no branch in render, so this screen draws
									// nothing afterwards.
									state=-3;
									selectedIndex=0;
								}
								selectedIndex=0;
								break;
							case 2:
								state = 1;
								if (soundOn) {
									selectedIndex = 0;
								} else {
									selectedIndex = 1;
								}
								savedIndex = 2;
								break;
							case 3:
								state = 3;
								selectedIndex = 0;
								savedIndex = 3;
								break;
							case 4:
								canvas.startTalk(messages[3],225,13);
								subScreenOpen = true;
								subMode=1;
								selectedIndex = 0;
								savedIndex = 4;
								break;
							case 5:
								canvas.endRun();
								break;
							}	
						} else {
							switch (GameMenuScreen.selectedIndex) {
							case 0:
								splitText(messages[5],210);//开场
								canvas.changeScreen((byte) 8);
								BagScreen.mainTaskText = 0;
								BagScreen.hiddenTaskText = 12;
								releaseResources();
								break;
							case 1:
								
								state = 1;
								if (soundOn) {
									selectedIndex = 0;
								} else {
									selectedIndex = 1;
								}
								// In the no-save layout every item after row 0 sits one row
								// higher, so these saved indexes are one lower than in the save
								// layout.
								savedIndex = 1;
								break;
							case 2:
								state = 3;
								selectedIndex = 0;
								savedIndex = 2;
								break;
							case 3:
								canvas.startTalk(messages[3],225,13);
								subScreenOpen = true;
								subMode=1;
								selectedIndex = 0;
								savedIndex = 3;
								break;
							case 4:
								canvas.endRun();
								break;
							}
						}
					}
					break;
					
					case 3://帮助各个选项
						// The help row picks the text: rows 0 to 2 show messages 0 to 2.
						canvas.startTalk(messages[selectedIndex],225,13);
						subScreenOpen = true;
						subMode=2;
						savedIndex = selectedIndex;
						break;
					case 5://保存成功
						state=0;
						selectedIndex=savedIndex;
						break;
					case 8:
						loadResources();
						state=0;
						inGame=false;
						sceneImage=null;
						selectedIndex=0;
						break;
					case 10:
						GameMenuScreen.selectedIndex = 0;
						canvas.clearMessages();
						GameScreen.screenState=0;
						break;
					case 11:
						inGame=false;
						state=0;
						GameMenuScreen.selectedIndex=0;
						canvas.clearMessages();
						break;
					default:
						break;
			}
	    }
	    public void render(Graphics g) {
			if (subScreenOpen) {
				drawFrame(g);
				if (subMode==1) {
					drawOutlinedText(g, 120, 20, "关  于", 0x584cad,0xdbe803,17);
				} else {
					helpSprite.drawAtCell(g, 95, 20, selectedIndex*2+1);
				}
				

				g.setColor(255, 255, 255);
				canvas.drawMessages(g, 3, 50);

				canvas.drawSoftKeys(g,-1,2);
				// The up arrow shows when lines are scrolled off above, and the down arrow when
				// more than pageSize remain below. scrollPhase flips each frame, bobbing them
				// by 1 pixel.
				if (canvas.scrollOffset>0) {
					scrollArrows.drawAtCell(g, 115, 296+scrollPhase, 0);
				}
				if (canvas.messageLines.size()-canvas.scrollOffset>canvas.pageSize) {
					scrollArrows.drawAtCell(g, 115, 306+scrollPhase, 1);
				}
				if (scrollPhase==0) scrollPhase=1; else scrollPhase=0;
			} else {
				// States -2 to 8 get a black backdrop, except 0, which draws its own background or
				// the game, and 6, which writes over what is already on screen.
				if ((state>=-2&&state<9)&&(state!=6&&state!=0)) {
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				}
				switch (state) {
				case -2://启动画面
					drawIntro(g);
					break;
				case 0:
					if (inGame) {//游戏中暂停呼出
						drawPauseMenu(g);
					} else {//选择菜单
						drawMainMenu(g);
					}
					
					break;
				case 1:
					drawSoundMenu(g);
					canvas.drawSoftKeys(g,-1,2);
					break;
				case 3:
					drawHelpMenu(g);
					break;
				case 4:
					g.setClip(0, 0, 128, 128);
					g.setColor(0xffe784);
					canvas.drawMessages(g, 2, 15);
					break;
				case 5:
					drawFrame(g);
					drawOutlinedText(g, 120, 160, "保 存 成 功", 0x584cad,0xdbe803,17);
					break;
				case 6:
					g.setColor(255, 255, 255);
					drawOutlinedText(g, 120, 160, "游戏暂停", 0x584cad,0xdbe803,17);
					break;
				case 8:
					g.setColor(0, 0, 0);
					frameCount++;
					g.drawImage(sceneImage, 0, 0, 20);
					canvas.drawSoftKeys(g,0,-1);
					break;
				case 9:
					drawBagPrompt(g);
					break;
				case 11:
					canvas.drawMessages(g, 5, 20);
					g.drawString("结束游戏",64, 86,17);
					canvas.drawSoftKeys(g,-1,2);
					break;
				}
			}
		}
	    public void drawFrame(Graphics g) {//菜单外框
				g.setColor(0xc7c7c7);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

				g.setClip(1, 1, 19, 36);
				g.drawImage(GameScreen.panelCorner, 1, 1, 20);
				g.setClip(220, 1, 19, 36);
				g.drawImage(GameScreen.panelCorner, 239, 1, 24);
				g.setClip(95, 0, 50, 10);
				g.drawImage(GameScreen.panelCorner, 76, 0, 20);
				
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.setColor(0x645004);
				g.fillRect(20, 2, 75, 1);
				g.fillRect(20, 4, 75, 1);

				g.fillRect(145, 2, 75, 1);
				g.fillRect(145, 4, 75, 1);
				
				g.setColor(0xedac00);
				g.fillRect(20, 3, 75, 1);
				g.fillRect(145, 3, 75, 1);
				
				g.setClip(1, 283, 19, 36);
				g.drawImage(GameScreen.panelCorner, 1, 247, 20);
				g.setClip(220, 283, 19, 36);
				g.drawImage(GameScreen.panelCorner, 239, 247, 24);
				g.setClip(95, 310, 50, 10);
				g.drawImage(GameScreen.panelCorner,76, 247, 20);
				
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.setColor(0x645004);
				g.fillRect(20, 318, 75, 1);
				g.fillRect(20, 316, 75, 1);

				g.fillRect(145, 318, 75, 1);
				g.fillRect(145, 316, 75, 1);
				
				g.setColor(0xedac00);
				g.fillRect(20, 317, 75, 1);
				g.fillRect(145, 317, 75, 1);
				
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.setColor(0x645004);
				g.fillRect(0, 37, 1, 246);
				g.fillRect(2, 37, 1, 246);
				
				g.fillRect(239, 37, 1, 246);
				g.fillRect(237, 37, 1, 246);
				
				g.setColor(0xedac00);
				g.fillRect(1, 37, 1, 246);
				g.fillRect(238, 37, 1, 246);
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		}
	    public void drawSpriteButton(Graphics g,int x,int y,int drawMode,SpriteAnimation btnSprite,int btnFrameA,int btnFrameB,boolean selectState) {//绘制带外框的精灵图按钮
			switch (drawMode) {
			case 0:
				g.setClip(x+11, y-19, 29, 17);
				g.drawImage(frameImage, x+11, y-19, 20);
				g.setClip(x+9, y-3, 3, 3);
				g.drawImage(frameImage, x+9-29, y-3, 20);
				
				btnSprite.drawAtCell(g, x+13, y-17, btnFrameA);
				break;
			case 1:
				g.setClip(x-19, y-19, 29, 17);
				g.drawImage(frameImage, x-19, y-19, 20);
				g.setClip(x+9, y-3, 3, 3);
				g.drawImage(frameImage, x+9-29, y-6, 20);
				
				btnSprite.drawAtCell(g, x-17, y-17, btnFrameA);
				break;
			case 2:
				g.setClip(x+11, y-19, 29, 17);
				g.drawImage(frameImage, x+11, y-19, 20);
				g.setClip(x+11+28, y-19, 28, 17);
				g.drawImage(frameImage, x+11+27, y-19, 20);
				g.setClip(x+9, y-3, 3, 3);
				g.drawImage(frameImage, x+9-29, y-3, 20);
				
				btnSprite.drawAtCell(g, x+13, y-17, btnFrameA);
				if (!selectState) {
					btnSprite.drawAtCell(g, x+13+27, y-17, btnFrameB);
				}
				break;
			case 3:
				g.setClip(x-17-29, y-19, 29, 17);
				g.drawImage(frameImage, x-17-29, y-19, 20);
				g.setClip(x-18, y-19, 28, 17);
				g.drawImage(frameImage, x-19, y-19, 20);
				g.setClip(x+9, y-3, 3, 3);
				g.drawImage(frameImage, x+9-29, y-6, 20);
				
				btnSprite.drawAtCell(g, x-17-27, y-17, btnFrameA);
				if (!selectState) {
					btnSprite.drawAtCell(g, x-17, y-17, btnFrameB);
				}
				break;
			}
		}
	    /**
	     * Clips to a w x h window at (x,y) and shifts the image so that its point (simage,imgy)
	     * lands at (x,y), showing one region of the image. Afterwards the clip is reset to the
	     * full 240x320 screen.
	     */
	    public void drawImageClipped(Graphics g, int x,int y,Image img,int srcX,int srcY,int w,int h,int anchor) {
			if (img!=null) {
				g.setClip(x, y, w, h);
				g.drawImage(img, x-srcX, y-srcY, anchor);
				g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
			}
		}
	    /**
	     * Draws msg in outlineColor at one-pixel offsets around (x,y), then in textColor on top, giving
	     * an outline.
	     */
	    public void drawOutlinedText(Graphics g, int x, int y, String msg,
				int outlineColor,int textColor, int anchor){
			g.setColor(outlineColor);
			g.drawString(msg, x-1, y-1, anchor);
			g.drawString(msg, x+1, y-1, anchor);
			g.drawString(msg, x-1, y+1, anchor);
			g.drawString(msg, x+1, y+1, anchor);
			
			g.drawString(msg, x-1, y, anchor);
			g.drawString(msg, x+1, y, anchor);
			g.drawString(msg, x, y-1, anchor);
			g.drawString(msg, x, y+1, anchor);
			
			g.setColor(textColor);
			g.drawString(msg, x, y, anchor);
		}
	    public void drawFadingText(Graphics g,String text,int x,int y,int red,int green,int blue) {
			// Each channel is scaled by fadeLevel/255; for example, fadeLevel 128 with red 255
			// gives red 128.
			g.setColor((fadeLevel*red/255)*0x10000+(fadeLevel*green/255)*0x100+fadeLevel*blue/255);
			fadeLevel+=fadeStep;
			// Overshoot is clamped and the step reversed, so the level bounces between 0 and 255:
			// 250+10 becomes 255, and the step turns to -10.
			if (fadeLevel>=255) {
				fadeLevel=255;
				fadeStep=-fadeStep;
			} else if (fadeLevel<=0) {
				fadeLevel=0;
				fadeStep=-fadeStep;
			}
			g.drawString(text, x, y, 0x11);
		}
	    /**
	     * Codes 1 and 2 move the selection back and 5 and 6 move it forward; 8 and -6 confirm, and
	     * -7 goes back.
	     */
	    public void onKey(int key) {
			switch (key) {
			case Canvas.LEFT:
			case Canvas.UP:
				moveSelection((byte)-1);
				break;
			case Canvas.DOWN:
			case Canvas.RIGHT:
				moveSelection((byte)1);
				break;
			case Canvas.FIRE:
			case SOFT_KEY_LEFT:
				confirmSelection();
				break;
			case SOFT_KEY_RIGHT:
				// Back closes an open text window and returns to the screen that opened it: the
				// main menu for "about", the help list for help text.
				if(subScreenOpen){
					if (subMode==1) {
						state=0;
						selectedIndex=savedIndex;
					} else if (subMode==2) {
						state=3;
						selectedIndex=savedIndex;
					}
					subMode=0;
					GameScreen.talkActive=false;
					// Messages are kept and the window stays open only when state is 8.
					if(state!=8){
						canvas.clearMessages();
						subScreenOpen=false;
					}
				}else{
					switch (state) {
						case 0:
							if (inGame) {
								GameMenuScreen.selectedIndex = 0;
								if(soundOn)GameScreen.playSound("0");
								frameImage = null;
								state = 0;
								GameScreen.screenState=0;
							}
							break;
							
						case 1:
							// Leaving the sound screen applies the highlighted choice; confirm
							// does nothing in this state.
							if (GameMenuScreen.selectedIndex == 0) {
								soundOn = true;
								GameScreen.playSound("0");
							} else {
								soundOn = false;
								GameScreen.stopMusic();
							}
							state=0;
							GameMenuScreen.selectedIndex = savedIndex;
							break;
						case 3:
							state=0;
							// Help is row 3 in the pause menu and on the title when a save exists,
							// and row 2 on the title without one, matching the menu layouts.
							if (inGame || canvas.loadSave(0)) {
								GameMenuScreen.selectedIndex = 3;
							} else {
								GameMenuScreen.selectedIndex = 2;
							}
							break;
						case 5:
							state = 0; 
							GameMenuScreen.selectedIndex = savedIndex;
							break;
						case 6:
							if(soundOn)GameScreen.playSound("0");
							GameMenuScreen.selectedIndex = 0;
							GameScreen.resumePending=true;
							GameScreen.screenState=0;
							break;
						case 9:
							GameMenuScreen.selectedIndex = 0;
							if(soundOn)GameScreen.playSound("0");
							frameImage = null;
							state = 0;
							GameScreen.screenState=0;
							break;
					}
				}
				
				break;
			}
		}
		
		/**
		 * Covers the 240x320 screen with a 4x4 grid of 60x80 tiles, each filled with a rectangle
		 * centred in its tile, and each row lagging 3 steps behind the one above. Example with
		 * duration 11 and dy 5: 60*5/11=27 wide and 80*5/11=36 high. Mode 1 inverts this to 33x44,
		 * placed at offset (13,18) inside the tile.
		 */
		public void drawBlinds(Graphics g, int color, int elapsed, int duration, int mode) {
			g.setColor(color);
			for (int y=0;y<4;y++) {
				int dy = elapsed-y*3;
				// A row whose delay has not yet passed stays at size 0 before the mode inversion.
				if (dy<0) dy=0;
				int tw,th;
				if (dy>=duration){
					tw=60;
					th=80;
				} else {
					tw=60*dy/duration;
					th=80*dy/duration;
				}
				if (mode==1) {
					tw=60-tw;
					th=80-th;
				}
				int sx = (60-tw)/2;
				int sy = y*80+(80-th)/2;
				for (int x=0;x<4;x++) {
					g.fillRect(x*60+sx, sy, tw, th);
				}
			}
		}
		
	    public int splitText(String msg,int maxWidth) {//按每行13个字拆分文本,返回行数
			// One line per 13 characters, plus one. A length that is an exact multiple of 13
			// leaves an empty last line; for example, 26 characters give 3 lines, the third being
			// "".
			int needLines=msg.length()/13+1;
			canvas.scrollLines = new String[needLines];
			int index=0;
			for (int i=0;i<needLines;i++) {
				if (i==needLines-1) {
					canvas.scrollLines[i]=msg.substring(index);
					break;
				}
				// index+=13 also moves the start forward for the next line.
				canvas.scrollLines[i]=msg.substring(index,index+=13);
			}
			return needLines;
		}
	    public void startGame() {
			inGame=true;
			state=-3;
			canvas.changeScreen((byte)5);
		}
	    public void loadResources() {
	    	// Reloads all three images if any is missing, undoing releaseResources.
	    	if (bgImage==null||menuItemSprite==null||selectorSprite==null) {
	    		 /**主界面背景*/
				bgImage = GameScreen.loadImage("/images/game.png");
				/**主界面右侧菜单项*/
				menuItemSprite = new SpriteAnimation(GameScreen.loadImage("/images/menu0.png"),14, 14);
				selectorSprite = new SpriteAnimation(GameScreen.loadImage("/images/menu4.png"),10, 20);
			}
		}
	    public void releaseResources() {
			bgImage = null;
			menuItemSprite = null;
			selectorSprite = null;
		}
}
