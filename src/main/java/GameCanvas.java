/*
 * Runs a full-screen MIDP game laid out for a fixed 176 by 205 screen centred on (88, 102). It
 * covers a loading splash, carousel menus, an options page, help and about pages, a branching
 * story read from a scenario resource, and a two-bar aiming mini-game. paint and keyPressed both
 * dispatch on the static screenState: 1 loading, 3 menu, 4 and 5 help, 6 options, 10 game, 89
 * finish, 99 message. keyPressed sets inputLocked and paint (or showMainMenu) clears it, so keys
 * that arrive before that are dropped. Text comes from key=value tables, is turned into glyph code
 * arrays by TextLoader and drawn with VectorFont. loadConfig needs textTable filled and arrowImage
 * set, and loadScenario needs arrowImage; story progress lives in shared fields (currentFrame,
 * phase, stage, optionIndex, frameProgress) that stepScenario advances on FIRE.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Many fields are static, so values such as screenState, musicEnabled and the decoded menu labels
 * are shared by every instance of this canvas.
 */
public final class GameCanvas
        extends Canvas
{
    /** код программной клавиши 1 */
    private static int softKey1;

    /** код программной клавиши 2 */
    private static int softKey2;

    /** синхронизация потоков */
    public GameCanvas syncLock = null;

    /** позиции слоёв part на фоне - x */
    private static final int partXs[] = {22, 45, 31, 43, 27};

    /** позиции слоёв part на фоне - y */
    private static final int partYs[] = {15, 7, 4, 9, 12};

    /** цвет интерфейса */
    private static int foregroundColor = 0xFFFFFF;

    /** цвет контура текста */
    private static int outlineColor = 0x000000;

    /** цвет полос прицеливания */
    private static int highlightColor = 0x000000;

	/** флаг изменения настроек */
	public static boolean settingsChanged = false;

    /** лента иконок меню */
    private Image carouselImage = null;

    /** полоса значков для панели текста */
    private Image barImage = null;

    /** изображение стрелок выбора меню */
    private Image arrowImage = null;

    /** фон окна меню */
    private Image dialogBackground = null;

    /** текущее состояние */
    private static int screenState = -1;

    /** стек состояний */
    private Stack screenStack = new Stack();

    /** таблица текстов с файла языка */
    public Hashtable textTable = new Hashtable();

    /** список фреймов */
    private Vector frames = null;

    /** прогресс по каждому фрейму */
    private int[] frameProgress;

    /** флаг выполнения блокирующей задачи */
    public static boolean taskBusy = false;

    public static int baseDelay = 500 + 250;

    /**
     * When set, drawLoadingScreen shows the press-key prompt over the loaded image once progress
     * has reached 100.
     */
    public static boolean showLogoText = false;

    /**
     * Set by onLoadingComplete when the player dismisses the finished loading screen.
     */
    public static boolean gameStarted = false;

    public int pendingIndex = -1;

    public int lastIndex = -1;

    /** рабочий шрифт для отображения текста */
    private VectorFont currentFont;

    /** жирный шрифт */
    private VectorFont boldFont;

    /** крупный жирный шрифт меню */
    private VectorFont titleFont;

    /** маленький шрифт для отображения текста строки */
    private VectorFont smallFont;

    /** перекодировщик строк в коды символов */
    private TextLoader textLoader;

    /** служебный код, отмечающий жирные строки помощи */
    private int fontFlags;

    /**
     * Vertical spacing byte unpacked from the first decoded code in the constructor; passed
     * together with fontSpacingX to every wrapText call in this class.
     */
    private int fontSpacingY;

    /**
     * Horizontal spacing, taken from the low byte of that same code.
     */
    private int fontSpacingX;

    /** блокировка ввода до следующей перерисовки */
    private boolean inputLocked = false;

    /** максимальное значение уровня громкости */
    public static int maxVolume = 10;

    /** текущее значение уровня громкости */
    public static int musicVolume = maxVolume / 2;

	/** флаг включения расширенного главного меню */
	public static boolean useExtendedMenu = false;

	/** фрейм начала аркады */
	public static int arcadeStartFrame = -1;

    /** текущий прогресс загрузки */
    private int loadProgress = 0;

    /** флаг активности режима загрузки */
    private boolean loadingActive = false;

    /** изображение заставки */
    private Image splashImage = null;

    /** изображение заставки - загруженное или в процессе загрузки */
    private Image loadedImage = null;

    /**
     * Only read through getTimeoutMs; nothing in this class changes it.
     */
    private static int timeoutMs = 1500;

    /** включена ли музыка */
    public static boolean musicEnabled = false;

    /** плеер MID */
    public static Player musicPlayer = null;

    /** текст загрузки */
    private static int[] loadingText;

    /** текст действия для продолжения */
    private static int[] logoText = null;

    /** подтекст действия для продолжения  */
    private static int[] logoSubText = null;

    /** половина ширины индикатора загрузки */
    private static int logoBarWidth;

    /** высота индикатора загрузки */
    private static int logoBarHeight;

    /** высота окна меню   */
    private static int menuFieldHeight;

    /** цвет границы окна меню  */
    private static int menuBorderColor;

    /** отступ текста пунктов от края окна меню */
    private static int menuTextMargin;

    /** смещение иконок от верха окна меню */
    private static int menuIconsPosition;

    /** базовый интервал между кадрами анимации движения окна меню  */
    private static int animBaseInterval;

    /** скорость расширения окна меню  */
    private static int animOpeningSpeed;

    /** скорость сворачивания окна меню  */
    private static int animClosingSpeed;

    /** минимальная скорость анимации перемещения окна меню  */
    private static int animOpeningMinSpeed;

    /** количество иконок в главном меню  */
    private static int menuColumns = 3;

    /** ширина иконки в главном меню  */
    private static int iconsWidth;

    /**
     * Fixed at 6, like menuVisibleItems at 4 below; both are read only through their static
     * getters.
     */
    private static int menuMaxItems = 6;

    private static int menuVisibleItems = 4;

    /** амплитуда движения стрелок меню */
    private static int menuArrowMoveSize;

    /** шаг движения стрелок меню */
    private static int menuArrowMoveStep;

    /** отступ стрелок выбора пункта меню от краев экрана  */
    private static int arrowInset = 3;

    /**
     * Decoded glyph arrays for the menu labels, filled by loadConfig. handleMainKey identifies the
     * chosen item by comparing menuIds entries with these arrays using ==, so the menu tables must
     * hold these very objects, not equal copies.
     */
    private static int[] mainStartText;

    private static int[] instructionsText;

    private static int[] aboutText;

    private static int[] exitText;

    private static int[] continueText;

    private static int[] optionsText;

    private static int[] gotoMainText;

    private static int[] arcadeText;

    private static int[] debugText;

    /**
     * musicOnText and musicOffText make up the music menu; choosing either sets musicEnabled and
     * settingsChanged.
     */
    private static int[] musicOnText;

    private static int[] musicOffText;

    /** режим анимации окна меню */
    private int menuMode = 0;

	/** тип главного меню: 1 - главное, 2 - игровое, 3 - настройки музыки */
    private int menuType = 0;

    /** фон текущего фрейма */
    private Image frameImage = null;

    /** задний фон */
    private Image backBuffer = null;

    /** позиция центра окна меню в ленте расположения иконок меню  */
    private int scrollPos = 0;

    /** целевая позиция центра окна меню в ленте расположения иконок меню  */
    private int targetPos = 0;

    /** следующий активный пункт меню */
    private int pendingSelect = -1;

    /** массив текстов для активных пунктов главного меню */
    private int[][] menuTexts = null;

    /** массив идентификаторов для активных пунктов главного меню */
    private int[][] menuIds = null;

    /** массив второстепенных текстов для активных пунктов главного меню */
    private int[][] menuSubTexts = null;

    /** номера иконок пунктов меню */
    private int[] iconOffsets = null;

    /** массив текстов текущего активного меню */
    private int[][] currentMenu = null;

    /** массив номеров иконок для текущего активного меню */
    private int[] currentMenuIds = null;

    /** смещение перемещения окна меню */
    private int dialogOffset = 0;

    /** половина высоты окна меню */
    private int dialogHalfHeight = 0;

    /** блокировка ввода */
    public static boolean inputBlocked = false;

    /** блокировка повторного ввода */
    public static boolean repeatBlocked = false;

    /** флаг, что приложение закрывается */
    public static boolean quitting = false;

    /** расстояние между иконками в главном меню  */
    private int spacing;

    /** сдвиг окна меню в ленте расположения иконок меню  */
    private int scrollOffset = 0;

    /** смещение анимации стрелок */
    private int arrowOffset = 0;

    private int pendingOffset;

    /**
     * Main menu labels; each entry pairs with the number at the same index of mainMenuOrder, and
     * showMainMenu copies both arrays into currentMenu and currentMenuIds.
     */
    private static int[][] mainMenuTexts;

    private static int[] mainMenuOrder;

    /**
     * Used in place of the main pair when useExtendedMenu is set: the same items with arcadeText
     * and its number 6 in front.
     */
    private static int[][] extendedMenuTexts;

    private static int[] extendedMenuOrder;

    /**
     * Menu opened from play by showGameMenu, with continueText first and gotoMainText last.
     */
    private static int[][] gameMenuTexts;

    private static int[] gameMenuOrder;

    /**
     * Index 0 turns music off and index 1 turns it on, the indexes showMusicMenu preselects from
     * musicEnabled.
     */
    private static int[][] musicMenuTexts;

    private static int[] musicMenuOrder;

    /** выбранный пункт меню с 0 */
    private int menuCursor = 0;

    /** половина высоты блока настроек */
    private static int optionsBlockHeight;

    /**
     * Option strings from the text table. optionLabels holds these same String objects, and the
     * options code tells rows apart by reference, so each row must keep its own label object.
     */
    private static String musicLabel;

    private static String soundLabel;

    private static String okLabel;

    /**
     * yesLabel and noLabel show the state of musicEnabled on the sound row of the options menu.
     */
    private static String yesLabel;

    private static String noLabel;

    /** пункты меню настроек */
    private static String[] optionLabels;

    /** промежуток между пунктами настроек */
    private int labelGap;

    /** умолчальный цвет выделения выбранного пункта меню  */
    public int defaultSelectionColor = 0x202020;

    /** умолчальный цвет границ выбранного пункта меню  */
    public int defaultBorderColor = 0x101010;

    /** цвет выделения выбранного пункта меню  */
    private int selectionColor = defaultSelectionColor;

    /** цвет границ выбранного пункта меню  */
    private int borderColor = defaultBorderColor;

    /** половина высоты окна помощи */
    public static int helpHeight;

    /** ширина текста помощи в процентах от ширины экрана */
    public static int helpTextWidth;

    /** дополнительный сдвиг между строками помощи */
    private static int extraSpacing = 0;

    /** исходные строки помощи */
    private int[][] helpLines = null;

    /** исходные строки авторов */
    private int[][] aboutLines = null;

    /** текущие строки окна */
    private int[][] currentLines = null;

    /** сдвиг прокрутки строк окна помощи */
    private int lineScroll = 0;

    /** строк помощи, умещающихся в окно */
    private int visibleLines = 0;

    /** дополнительный отступ текста строк помощи от краев окна */
    private int linePadding = 1;

    /** половина высоты окна окончания игры */
    private static int finishHeight;

    /** отступ текста экрана окончания */
    private static int finishMargin;

    /** текст окончания игры */
    private static int[] finishText;

    /**
     * Starting value of currentColor, set by startGame; currentColor fills the game text panel
     * while choice arrows are shown.
     */
    public static int defaultPanelColor = 0xFFFFFF;

    /**
     * Panel fill colours in drawGameFrame: option code 0 gives selectedColor, codes 1 to 3
     * activeColor, 4 and 5 warmColor, and any other code lightColor.
     */
    public static int selectedColor = 0xFFCCCC;

    public static int activeColor = 0xCCCCFF;

    public static int warmColor = 0xFFFFCC;

    public static int lightColor = 0xFFFFFF;

    /**
     * Copied into savedColor when startGame runs.
     */
    public static int lastColor = 0x00000505;

    /**
     * Labels drawn at the top right of the back buffer during vertical aiming (stage 2) and
     * horizontal aiming (stage 3).
     */
    private static int[] arcadeText1, arcadeText2;
    /**
     * minMargin sets the edge gap of the game choice arrows, startGame resets interval to
     * baseInterval, and maxInterval is read only through getMaxInterval.
     */
    private static int minMargin = 1, baseInterval = 50, maxInterval = 500;
    /**
     * Shift of both aiming bars and their labels from the screen centre (88, 102), read from the
     * config.
     */
    private static int arcadeArrowOffsetX, arcadeArrowOffsetY;
    private static int arcadeArrowMoveSize;
    private static int arcadeArrowMoveSpeed;
    private static int arcadeArrowMoveStep;
    /**
     * A shot hits when both bar offsets are within this distance of zero; see stage 3 in
     * stepScenario.
     */
    private static int winRadius;
	/**
	 * Part mask restored whenever play starts or ends: only bit 0, so only part1.png is drawn when
	 * parts are shown.
	 */
	private static int defaultParts = 0x01;

    /**
     * Sideways shift of the game choice arrows in hundredths of a pixel; drawGameFrame divides it
     * by 100.
     */
    private int scrollAmount = 0;
    /**
     * Set to baseInterval by startGame; otherwise read and written only through its accessors.
     */
    private int interval;
    /**
     * Set when play leaves for the game menu, returns to the main menu or ends at the finish
     * screen.
     */
    public static boolean transitionPending = false;

    // текущий цвет
    private int currentColor;

    // сохранённый цвет
    private int savedColor;

    /** признак ожидания ввода */
    private boolean waitingForKey = false;

    // temp offset animation
    private int tempOffset = -10 - 3;

    // смещение вертикальной полосы
    private int verticalBarOffset = -10 - 3;

    // смещение горизонтальной полосы
    private int horizontalBarOffset = -10 - 3;

    /** текущий фрейм игры */
    private ScenarioFrame currentFrame = null;

    /** номер предыдущего фрейма */
    private int prevFrame = 0;

    /** режим вывода текста фрейма: 1 - выбор варианта, 2 - текст результата, 3 - текст без выбора */
    private int phase = 0;

    /** номер варианта */
    private int optionIndex = 0;

    /** тексты текущего фрейма */
    private int[][][] frameTexts = null;

    /** активен аркадный фрейм */
    private boolean arcadeActive = false;

    /** флаг возврата к предыдущему фрейму */
    private boolean jumpPending = false;

    /** статус попадания  */
    private boolean hadHit = false;

    /** номер фона игры */
    private int loadedFrameId = -1;

    /** стадия аркады */
    private int stage = -1;

    /** отображать ли Zb.png */
    private boolean hasZbImage = false;

    /** битовая маска видимых слоёв part */
    private int activeParts;

    /** рисовать ли слои part */
    private boolean partsChanged = false;

    /** переход */
    private int jumpIndex = -1;

    /** высота панели текста */
    private int textHeight = 0;

    /** битовые маски слоёв part */
    public static final int bitMasks[] = {0x01, 0x02, 0x4, 0x08, 0x10, 0x20, 0x40, 0x80};

    /** шаг смещения полосы */
    private int moveMultiplier = 5;

    /**
     * moveBase and moveOffset push each aiming bar a fixed distance off the centre; see the
     * position formula in drawGameFrame.
     */
    private int moveBase = 1;

    private int moveOffset = 1;

    /** базовая длина полосы */
    private int barLengthBase = 6;

    /** толщина полосы */
    private int barWidth = 2;

    /** флаг необходимости перерисовки только полос */
    public boolean repaintNeeded = false;

    /** цвет стирания полос */
    private int barColor = 0xFFFF;

    /** режим в процессе отрисовки полос */
    private boolean drawingBars = false;

    /** x-координата вертикальной полосы */
    private int barX = 0;

    /** y-координата вертикальной полосы */
    private int barY = 0;

    /** высота вертикальной полосы */
    private int barHeight = 0;

    /** x-координата горизонтальной полосы */
    private int barX2 = 0;

    /** y-координата горизонтальной полосы */
    private int barY2 = 0;

    /** длина горизонтальной полосы */
    private int barLength = 0;

    /** индекс текста всплывающей подсказки */
    private int pendingTextIndex = -1;

    /** массив флагов просмотра всплывающих подсказок */
    public static boolean[] seenFlags = new boolean[10];

    /** тексты подсказок */
    private static int[][] hintTexts;

    /** текст сообщения */
    private String messageText = null;

/**************************** Game consts *****************************/

    private static final int TYPE_A = 'A';

    /**
     * Frame type letters matched against the type character of a scenario header; other types are
     * compared with literal characters in the code.
     */
    private static final int TYPE_D = 'D';

    private static final int TYPE_C = 'C';

/******************************************************************/


    public GameCanvas()
    {
        // The canvas is its own lock object; runBlockingTask waits on it.
        syncLock = this;
        try
        {
            // If any font or the charset fails to load, the catch returns before screenState is
            // set to 1, so paint matches no state and draws nothing.
            smallFont = new VectorFont("/ls_12.font");
            titleFont = new VectorFont("/ls_15_b.font");
            currentFont = smallFont;
            boldFont = new VectorFont("/ls_12_b.font");
            textLoader = new TextLoader("/charset.txt.JUTF", true);
            // The first returned code packs three bytes: the low byte is horizontal spacing, the
            // next one vertical spacing, the third the marker for bold help lines. For example
            // 0x030201 gives spacing X 1, Y 2 and marker 3.
            int[] codes = textLoader.decode(" \\*");
            fontSpacingX = codes[0] & 0xFF;
            fontSpacingY = codes[0] >> 8 & 0xFF;
            fontFlags = codes[0] >> 16 & 0xFF;
        }
        catch(Throwable throwable)
        {
            System.out.println("Can't load vector fonts!");
            throwable.printStackTrace();
            return;
        }
        screenState = 1;
        // The drawing code works with fixed sizes of 176 by 205 and does not ask the canvas for
        // its real size except in the border and clip helpers.
        setFullScreenMode(true);
    }

	/** чтение параметров из таблицы текстов */
	public final void loadConfig()
	{
		// getIntParam and getHexParam return 0 and switch to the message screen when a key is
		// absent or not a number, so one bad config entry ends on a 'Can't read' message while the
		// remaining keys are still read.
		menuFieldHeight = getIntParam("MENU_FIELD_HEIGHT");
		menuBorderColor = getIntParam("MENU_FIELD_BORDER_COLOR");
		menuTextMargin = getIntParam("MENU_TEXT_MARGIN");
		menuIconsPosition = getIntParam("MENU_ICONS_POSITION");
		animBaseInterval = getIntParam("MENU_ANIMATION_BASE_INTERVAL");
		animOpeningSpeed = getIntParam("MENU_ANIMATION_OPENING_SPEED");
		animClosingSpeed = getIntParam("MENU_ANIMATION_CLOSING_SPEED");
		animOpeningMinSpeed = getIntParam("MENU_ANIMATION_OPENING_MIN_SPEED");
		iconsWidth = getIntParam("MENU_ICONS_WIDTH");
		// The value is discarded, but the call still checks that the key exists and parses,
		// showing the message screen otherwise; the other bare calls below work the same way.
		getIntParam("MENU_ICONS_SMALL_WIDTH");
		menuArrowMoveSize = getIntParam("MENU_ARROW_MOVEMENT_SIZE");
		menuArrowMoveStep = getIntParam("MENU_ARROW_MOVEMENT_STEP");
		mainStartText = textLoader.decode(getTextParam("TEXT_MENU_MAIN_START"));
		instructionsText = textLoader.decode(getTextParam("TEXT_MENU_INSTRUCTIONS"));
		aboutText = textLoader.decode(getTextParam("TEXT_MENU_ABOUT"));
		exitText = textLoader.decode(getTextParam("TEXT_MENU_EXIT"));
		continueText = textLoader.decode(getTextParam("TEXT_MENU_CONTINUE"));
		optionsText = textLoader.decode(getTextParam("TEXT_MENU_OPTIONS"));
		gotoMainText = textLoader.decode(getTextParam("TEXT_MENU_GOTO_MAIN"));
		arcadeText = textLoader.decode(getTextParam("TEXT_MENU_ARCADE"));
		debugText = textLoader.decode(getTextParam("TEXT_MENU_FOTO_DEBUG"));
		musicOnText = textLoader.decode(getTextParam("TEXT_MUSIC_ON"));
		musicOffText = textLoader.decode(getTextParam("TEXT_MUSIC_OFF"));
		// Order arrays line up index by index with their text arrays, so currentMenu[i] and
		// currentMenuIds[i] describe the same item.
		mainMenuTexts = (new int[][]{
			mainStartText, optionsText, instructionsText, aboutText, exitText
		});
		mainMenuOrder = (new int[] {
			0, 3, 1, 2, 5
		});
		extendedMenuTexts = (new int[][]{
			arcadeText, mainStartText, optionsText, instructionsText, aboutText, exitText
		});
		extendedMenuOrder = (new int[] {
			6, 0, 3, 1, 2, 5
		});
		gameMenuTexts = (new int[][]{
			continueText, optionsText, instructionsText, aboutText, gotoMainText
		});
		gameMenuOrder = (new int[] {
			6, 3, 1, 2, 4
		});
		musicMenuTexts = (new int[][]{
			musicOffText, musicOnText
		});
		musicMenuOrder = (new int[] {
			8, 7
		});
		// soundLabel comes from OPTION_TEXT_ENABLE_SOUND; OPTION_TEXT_SOUND is only checked for
		// presence.
		musicLabel = getTextParam("OPTION_TEXT_MUSIC");
		getTextParam("OPTION_TEXT_SOUND");
		soundLabel = getTextParam("OPTION_TEXT_ENABLE_SOUND");
		okLabel = getTextParam("OPTION_TEXT_OK");
		getTextParam("OPTION_TEXT_OFF");
		yesLabel = getTextParam("OPTION_TEXT_YES");
		noLabel = getTextParam("OPTION_TEXT_NO");
		// Index 0 is OK. drawOptionsMenu draws rows bottom-up, so OK ends up lowest and the music
		// row at the top.
		optionLabels = (new String[]{
			okLabel, soundLabel, musicLabel
		});
		labelGap = 6;
		// Half the height of three rows plus a gap above and below; for a 16-pixel title font this
		// is (12 + 3 * 22) / 2 = 39.
		optionsBlockHeight = (labelGap * 2 + optionLabels.length * (titleFont.lineHeight + labelGap)) / 2;
		helpHeight = getIntParam("HELP_FIELD_HEIGHT");
		helpTextWidth = getIntParam("HELP_TEXT_WIDTH");
		// 176 - ширина экрана, helpTextWidth - процент ширины экрана, которую занимает текст
		helpLines = currentFont.wrapText(textLoader.decode(getTextParam("help.text")), 176 * helpTextWidth / 100 - arrowImage.getWidth() / 2, fontSpacingX, fontSpacingY);
		// Whole lines that fit in the configured window, e.g. helpHeight 60 with 12-pixel lines
		// and no extra spacing gives 120 / 12 = 10 lines.
		visibleLines = (helpHeight * 2) / (currentFont.lineHeight + extraSpacing);
		// The half-height is then recomputed to fit exactly those lines plus padding: with the
		// numbers above, (120 + 2 + 1) / 2 + 1 = 62.
		helpHeight = ((currentFont.lineHeight + extraSpacing) * visibleLines + linePadding * 2 + 1) / 2 + 1;
		// The about text uses the same wrap width as the help text, so both share the help window
		// layout.
		aboutLines = currentFont.wrapText(textLoader.decode(getTextParam("ABOUT_TEXT")), 176 * helpTextWidth / 100 - arrowImage.getWidth() / 2, fontSpacingX, fontSpacingY);
		getIntParam("ABOUT_FIELD_HEIGHT");
		arcadeArrowOffsetX = getIntParam("ARCADE_ARROW_OFFSET_X");
		arcadeArrowOffsetY = getIntParam("ARCADE_ARROW_OFFSET_Y");
		arcadeArrowMoveSize = getIntParam("ARCADE_ARROW_MOVEMENT_SIZE");
		arcadeArrowMoveSpeed = getIntParam("ARCADE_ARROW_MOVEMENT_SPEED");
		arcadeArrowMoveStep = getIntParam("ARCADE_ARROW_MOVEMENT_STEP");
		winRadius = getIntParam("WINNING_AREA_RADIUS");
		getIntParam("ARCADE_PARAM_MARG_X");
		getIntParam("ARCADE_PARAM_MARG_Y");
		getHexParam("ARCADE_PARAM_COLOR");
		arcadeText1 = textLoader.decode(getTextParam("ARCADE_PARAM_TEXT_1"));
		arcadeText2 = textLoader.decode(getTextParam("ARCADE_PARAM_TEXT_2"));
		// Hint keys run from HINT_TEXT_0 to HINT_TEXT_(count - 1); the game code uses hint indexes
		// 0 to 3, and seenFlags has room for 10.
		int hintCount = getIntParam("HINTS_COUNT");
		hintTexts = new int[hintCount][];
		for(int index = 0; index < hintCount; index++)
			hintTexts[index] = textLoader.decode(getTextParam((new StringBuffer()).append("HINT_TEXT_").append(index).toString()));

		finishHeight = getIntParam("FINISH_FIELD_HEIGHT");
		finishMargin = getIntParam("FINISH_MARGIN");
		finishText = textLoader.decode(getTextParam("FINISH_END_TEXT"));
		loadingText = textLoader.decode(getTextParam("LOGO_TEXT_LOADING"));
		// The press-key prompt is wrapped at 167 pixels; only its first two lines are kept, the
		// second as logoSubText.
		int logoStrings[][] = currentFont.wrapText(textLoader.decode(getTextParam("LOGO_TEXT_PRESS")), 167, fontSpacingX, fontSpacingY);
		logoText = logoStrings[0];
		// For a one-line prompt logoSubText stays null, which drawLoadingScreen checks before
		// drawing two lines.
		if(logoStrings.length > 1)
			logoSubText = logoStrings[1];
		else
			getHexParam("LOGO_BAR_COLOR");
		logoBarWidth = getIntParam("LOGO_BAR_WIDTH");
		logoBarHeight = getIntParam("LOGO_BAR_HEIGHT");
		getIntParam("LOGO_BAR_POS");
		getIntParam("LOGO_TEXT_POS");
		// Both soft key codes are compared with raw key codes: softKey1 counts as FIRE in
		// getGameAction and softKey2 opens the game menu in handleGameKey.
		softKey1 = getIntParam("KEY_SOFTKEY1");
		softKey2 = getIntParam("KEY_SOFTKEY2");
		getIntParam("KEY_SOFTKEY3");
	}

    /**
     * States with no case here, including -1 after a failed constructor, leave the screen undrawn.
     */
    public final void paint(Graphics g)
    {
        switch(screenState)
        {
            case 1:
                drawLoadingScreen(g);
                break;
            case 3:
                drawMainMenu(g);
                break;
            case 4:
                drawHelpScreen(g);
                break;
            case 5:
                drawHelpScreen(g);
                break;
            case 6:
                drawOptionsMenu(g);
                break;
            case 10:
                drawGameFrame(g);
                break;
            case 89:
                drawFinishScreen(g);
                break;
            case 99:
                drawMessageScreen(g);
                break;
        }
        // Pairs with keyPressed setting the flag: a key pressed after a handled key and before
        // this paint is dropped, so at most one key acts per drawn frame.
        inputLocked = false;
    }

    /**
     * Drops the key while an earlier one still waits for its paint or while inputBlocked is set,
     * then routes it by screenState.
     */
    public final void keyPressed(int key)
    {
        if(inputLocked || inputBlocked)
            return;
        inputLocked = true;
        switch(screenState)
        {
            // Any key on the loading screen tries to finish loading; onLoadingComplete ignores it
            // until progress is 100.
            case 1:
                onLoadingComplete();
                return;
            case 3:
                handleMainKey(key);
                return;
            case 4:
                handleHelpKey(key);
                return;
            case 5:
                handleHelpKey(key);
                return;
            case 6:
                handleOptionsKey(key);
                return;
            case 10:
                handleGameKey(key);
                return;
            case 89:
                handleFinishKey(key);
                return;
            default:
                return;
            // Any key on the message screen exits. The default label placed before this case does
            // not change matching, since cases are matched by value.
            case 99:
                quitGame();
                break;
        }
    }

    public final void keyRepeated(int key)
    {
        // While repeatBlocked is set, repeats are ignored until the carousel reaches its target,
        // so holding a key cannot stack up scroll steps.
        if(repeatBlocked && scrollPos != targetPos)
            return;
        // FIRE, including softKey1, is never repeated, so holding it confirms only once.
        if(getGameAction(key) == FIRE)
            return;
        else
            keyPressed(key);
    }

    /**
     * Maps softKey1 to FIRE before asking the platform. Canvas.getGameAction throws
     * IllegalArgumentException for a key code that is not valid; that becomes 0, which matches no
     * case in any handler here.
     */
    public final int getGameAction(int keyCode)
    {
        if(keyCode == softKey1)
            return FIRE;
        try
        {
            return super.getGameAction(keyCode);
        }
        catch(IllegalArgumentException ex)
        {
            return 0;
        }
    }

    /**
     * Загрузка настроек из хранилища записей
     */
    public static void loadSettings()
    {
        try
        {
            // Reads record 1 of the Settings store: a boolean for music on, then an int volume,
            // the order saveSettings writes them.
            RecordStore recordStore = RecordStore.openRecordStore("Settings", false);
            byte byteArray[] = recordStore.getRecord(1);
            ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(byteArray);
            DataInputStream dataInputStream = new DataInputStream(arrayInputStream);
            musicEnabled = dataInputStream.readBoolean();
            musicVolume = dataInputStream.readInt();
            dataInputStream.close();
            recordStore.closeRecordStore();
        }
        catch(RecordStoreException _ex)
        {
			// Opening without create fails when settings were never saved; the defaults are then
			// music on, volume 5 of 10, standard main menu and no arcade start frame.
			musicEnabled = true;
			useExtendedMenu = false;
			arcadeStartFrame = -1;
			musicVolume = maxVolume / 2;
        }
        catch(IOException ioException)
        {
            // An IOException keeps any field already read, so musicEnabled may change while
            // musicVolume keeps its old value.
            ioException.printStackTrace();
        }
    }

    /**
     * Сохранение настроек
     */
    public static void saveSettings()
    {
        try
        {
            // The store is deleted and created anew so the single record added below is record 1
            // of a fresh store, the record loadSettings reads. A failed delete, as when no store
            // exists yet, is only printed.
            RecordStore.deleteRecordStore("Settings");
        }
        catch(RecordStoreException e)
        {
            e.printStackTrace();
        }

        try {
            RecordStore recordStore = RecordStore.openRecordStore("Settings", true);
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(arrayOutputStream);
            // Same order as loadSettings reads: the music flag, then the volume.
            dataOutputStream.writeBoolean(musicEnabled);
            dataOutputStream.writeInt(musicVolume);
            dataOutputStream.flush();
            recordStore.addRecord(arrayOutputStream.toByteArray(), 0, arrayOutputStream.toByteArray().length);
            dataOutputStream.close();
            recordStore.closeRecordStore();
        }
        catch(RecordStoreNotOpenException e)
        {
            e.printStackTrace();
        }
        catch(RecordStoreException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    public final void startIntroThread()
    {
        new AClosure(this, 1).start();
    }

    /**
     * Merges key=value lines from three resource files into a new table and returns it; the
     * textTable field is not touched, so a caller must assign the result before getIntParam or
     * loadConfig can see any value.
     */
    public final Hashtable loadTextTable()
    {
        DataInputStream dataInputStream = null;
        Hashtable textTable = new Hashtable();
        String location[] = {
            "/lang.txt.JUTF", "/conf.txt.JUTF", "/about.txt.JUTF"
        };
        int locationID = 0;
        // Files are read in order, so a key repeated in a later file replaces the earlier value.
        for(; locationID < location.length; locationID++)
            try
            {
                dataInputStream = new DataInputStream(getClass().getResourceAsStream(location[locationID]));
                do
                {
                    // readUTF marks the end of a file by throwing EOFException, an IOException,
                    // which the catch swallows, ending that file and moving on to the next one.
                    String readString = dataInputStream.readUTF();
                    if(readString == null)
                        break;
                    // Splits at the first '=' only, so the value may contain '=': 'A=b=c' stores
                    // key 'A' with value 'b=c'. Empty lines and lines without '=' are skipped.
                    if(readString.length() > 0 && readString.indexOf('=') >= 0)
                        textTable.put(readString.substring(0, readString.indexOf('=')), readString.substring(readString.indexOf('=') + 1));
                } while(true);
                dataInputStream.close();
            }
            catch(IOException _ex) { }
        return textTable;
    }

    /**
     * Parses the decimal text under tabId. A null value makes parseInt throw as well, so an absent
     * key and a non-number both show 'Can't read <key>' and return 0.
     */
    private int getIntParam(Object tabId)
    {
        int param = 0;
        try
        {
            param = Integer.parseInt((String)textTable.get(tabId));
        }
        catch(Exception _ex)
        {
            setMessage((new StringBuffer()).append("Can't read ").append(tabId).toString());
        }
        return param;
    }

    /**
     * Same as getIntParam but in base 16, so 'FF00' gives 65280.
     */
    private int getHexParam(Object tabId)
    {
        int hexParam = 0;
        try
        {
            hexParam = Integer.parseInt((String)textTable.get(tabId), 16);
        }
        catch(Exception _ex)
        {
            setMessage((new StringBuffer()).append("Can't read ").append(tabId).toString());
        }
        return hexParam;
    }

    /**
     * Returns null after switching to the message screen when the key is absent.
     */
    private String getTextParam(Object tabId)
    {
        String text;
        text = (String)textTable.get(tabId);
        if(text == null)
        {
            setMessage((new StringBuffer()).append("Can't read '").append(tabId).toString());
            return null;
        }
        return text;
    }

    public final void loadScenario()
    {
        // With no leading slash, Class.getResourceAsStream resolves the name relative to this
        // class's package; this class declares no package, so that is the resource root.
        InputStream inputStream = getClass().getResourceAsStream("scenario.txt.JUTF");
        if(inputStream == null)
        {
            setMessage("Scenario file missing!");
            return;
        }
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        // Frames are stored at the index from their header, so the vector is grown with setSize
        // and indexes never listed stay null.
        frames = new Vector(100);
        String s = null;
        ScenarioFrame currentFrame = null;
        try
        {
            do
            {
                s = dataInputStream.readUTF();
                // Empty records are skipped.
                if(s.length() != 0)
                {
                    // Header layout by position: characters 1 to 3 hold the frame index, 5 the
                    // image id, 6 the type letter, 8 the option count digit, then two code letters
                    // per option from position 10, then 3-digit params, each 4 characters after
                    // the previous one, after one separator.
                    int index = Integer.parseInt(s.substring(1, 4));
                    // A second frame with an index already used stops loading there with a
                    // message; frames read before it stay.
                    if(frames.size() > index && frames.elementAt(index) != null)
                    {
                        setMessage((new StringBuffer()).append("Frame ").append(index).append(" already exists!").toString());
                        break;
                    }
                    char imageId = s.charAt(5);
                    char type = s.charAt(6);
                    int optionCount = s.charAt(8) - '0';
                    int codeCount = optionCount;
                    // Type A frames get two extra texts and 2n + 1 params, C frames one extra
                    // param (their part mask), J frames one extra text and two extra params.
                    // Example: type A with digit 2 gives optionCount 4 and codeCount 5, with 8
                    // code letters at positions 10 to 17 and params starting at 19, 23, 27, 31 and
                    // 35.
                    if(type == TYPE_A)
                    {
                        codeCount = 2 * optionCount;
                        codeCount++;
                        optionCount += 2;
                    }
                    else
                    if(type == TYPE_C)
                        codeCount = optionCount + 1;
                    else
                    if(type == 'J')
                    {
                        codeCount++;
                        codeCount++;
                        optionCount++;
                    }
                    currentFrame = new ScenarioFrame(index, imageId, type, optionCount, codeCount);
                    // Code letters become numbers counting from 'A' as 0. The first optionCount
                    // are option codes and the next optionCount result codes, both choosing panel
                    // colour and icon in drawGameFrame; a letter before 'A' gives a negative code,
                    // which draws no icon.
                    for(int i = 0; i < optionCount * 2; i++)
                        currentFrame.codes[i] = s.charAt(10 + i) - 'A';

                    for(int i = 0; i < codeCount; i++)
                        currentFrame.params[i] = Integer.parseInt(s.substring(optionCount * 2 + 11 + i * 4, optionCount * 2 + 14 + i * 4));

                    for(int i = 0; i < optionCount; i++)
                    {
                        String line = dataInputStream.readUTF();
                        if(type == 'I')
                            currentFrame.optionTexts[i] = smallFont.wrapText(textLoader.decode(line), 160, fontSpacingX, fontSpacingY);
                        else
                        {
                            int maxWidth = 160;
                            // Option text is narrowed by the arrow image width plus 12 when the
                            // frame will show choice arrows, so the text does not run under them;
                            // result texts always wrap at 160.
                            if((optionCount > 1 && (type == TYPE_D || type == TYPE_C || type == 'J' || type == 'V')) || (optionCount > 3 && type == 'A'))
                                maxWidth = 176 - arrowImage.getWidth() - 12;
                            int[] option = textLoader.decode(line.substring(0, line.indexOf('#')));
                            int[] subOption = textLoader.decode(line.substring(line.indexOf('#') + 1));
                            currentFrame.optionTexts[i] = smallFont.wrapText(option, maxWidth, fontSpacingX, fontSpacingY);
                            currentFrame.optionSubTexts[i] = smallFont.wrapText(subOption, 160, fontSpacingX, fontSpacingY);
                        }
                    }

                    if(frames.size() < index + 1)
                        frames.setSize(index + 1);
                    frames.setElementAt(currentFrame, index);
                }
            } while(true);
        }
        catch(EOFException eofexception) { }
		catch(NumberFormatException exception)
		{
			// A non-digit in the index or in any param ends loading here; s is the last record
			// read, header or text.
			exception.printStackTrace();
			setMessage((new StringBuffer()).append("Can't parse some numbers at\\").append(s).toString());
		}
		catch(StringIndexOutOfBoundsException exception)
		{
			exception.printStackTrace();
			setMessage((new StringBuffer()).append("Can't parse header at\\").append(s).toString());
		}
		catch(IOException exception)
		{
			exception.printStackTrace();
			setMessage((new StringBuffer()).append("Can't read frame at\\").append(s).toString());
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			setMessage((new StringBuffer()).append("Unknown error.\\").append(exception.getMessage()).toString());
		}
		finally
		{
			try
			{
				// The stream is closed whether loading reached end of file or stopped on an error.
				dataInputStream.close();
			}
			catch(IOException ioexception)
			{
			}
		}
	}

    /////////////////////////////////////////////////
    ////////////////////// MUSIC ///////////////////
    ////////////////////////////////////////////////

    public final void startMusicOn()
    {
        // Code 10 is also started by handleMainKey and handleOptionsKey when music is switched on.
        new AClosure(this, 10).start();
    }

    public final void startMusicOff()
    {
        // Code 11 is the one started when handleOptionsKey switches music off.
        new AClosure(this, 11).start();
    }

    public final void loadMusic()
    {
        try
        {
            // Creates a MIDI player for /melody.mid; setLoopCount(-1) below makes it repeat
            // without end.
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/melody.mid"), "audio/midi");
            if(musicPlayer == null)
            {
                musicEnabled = false;
                return;
            }
            // realize has to complete before getControl below can return the volume control.
            musicPlayer.realize();
            musicPlayer.setLoopCount(-1);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            setMessage((new StringBuffer()).append("Can't load music file!\\").append(exception.getMessage()).toString());
            return;
        }
        // VolumeControl levels run from 0 to 100, so musicVolume from 1 to 10 is multiplied by 10:
        // volume 5 gives level 50.
        VolumeControl volume = (VolumeControl)musicPlayer.getControl("VolumeControl");
        volume.setLevel(musicVolume * 10);
    }

    /**
     * Before loadingActive is set with a loaded image, only the splash is drawn, centred on a
     * filled screen. After that the loaded image is drawn with either the progress bar (below 100)
     * or, if showLogoText is set, the press-key prompt.
     */
    private void drawLoadingScreen(Graphics graphics)
    {
        System.gc();
        if(loadingActive && loadedImage != null)
        {
            // Anchor 17 is HCENTER|TOP, so the image is centred on x 88; anchor 33 below is
            // HCENTER|BOTTOM, placing the loading text just above y 102.
            graphics.drawImage(loadedImage, 176 / 2, 0, 17);
            if(loadProgress < 100)
            {
                graphics.setColor(foregroundColor);
                drawOutlinedText(graphics, loadingText, 176 / 2, (205 / 2), 33, outlineColor, currentFont);
				graphics.setColor(outlineColor);
                // Two nested frames in outline and foreground colour surround the bar. The fill is
                // loadProgress percent of 2 * logoBarWidth: progress 40 with logoBarWidth 50 fills
                // 40 pixels.
                graphics.drawRect(88 - logoBarWidth - 1, 102 + logoBarHeight + 1, 2 * (logoBarWidth + 2) - 3, logoBarHeight + 1);
                graphics.setColor(foregroundColor);
                graphics.drawRect(88 - logoBarWidth - 2, 102 + logoBarHeight - 1 + 1, 2 * (logoBarWidth + 2) - 1, logoBarHeight + 3);
                graphics.fillRect(88 - logoBarWidth, 102 + logoBarHeight - 1 + 2 + 1, loadProgress * 2 * logoBarWidth / 100, logoBarHeight);
            } else
            if(showLogoText)
            {
                graphics.setColor(foregroundColor);
                // A one-line prompt is centred on y 102; a two-line prompt puts its first line
                // just above 102 and its second starting at 102.
                if(logoSubText == null || logoSubText.length == 0)
                    drawOutlinedText(graphics, logoText, 176 / 2, 102 - smallFont.lineHeight / 2 + 1, 17, outlineColor, currentFont);
                else
                {
                    drawOutlinedText(graphics, logoText, 176 / 2, 102 - smallFont.lineHeight + 1, 17, outlineColor, currentFont);
                    drawOutlinedText(graphics, logoSubText, 176 / 2, 102 + 1, 17, outlineColor, currentFont);
                }
            }
        } else
        if(splashImage != null)
        {
            graphics.setColor(foregroundColor);
            graphics.fillRect(0, 0, 176, 205);
            graphics.drawImage(splashImage, 176 / 2, 205 / 2, 3);
        }
    }

    private void onLoadingComplete()
    {
        // Acts only once loading reports exactly 100 and loadingActive is set; earlier presses do
        // nothing.
        if(loadProgress == 100 && loadingActive)
        {
            gameStarted = true;
            splashImage = null;
			// The loaded image becomes both frameImage and backBuffer, and the music menu opens
			// before the main menu.
			frameImage = loadedImage;
			backBuffer = loadedImage;
			// With loadedImage cleared, a later showMainMenu decodes title.png instead of reusing
			// this image.
			loadedImage = null;
			System.gc();
			showMusicMenu();
        }
    }

    /**
     * Picks the backdrop and the main or extended menu tables, sets the icon spacing and starts
     * AClosure code 4 with 3; with reset, the first item is preselected.
     */
    private void showMainMenu(boolean reset) {
        inputLocked = true;
        if(loadedImage != null) {
            backBuffer = loadedImage;
            loadedImage = null;
        } else {
            // The old backdrop is released and collected before title.png is decoded. If decoding
            // fails, backBuffer stays null and drawDialogBackground skips the backdrop.
            backBuffer = null;
            System.gc();
            try
            {
                backBuffer = Image.createImage("/title.png");
            }
            catch(IOException exception)
            {
                exception.printStackTrace();
            }
        }
        menuType = 1;
        currentMenu = useExtendedMenu ? extendedMenuTexts : mainMenuTexts;
        currentMenuIds = useExtendedMenu ? extendedMenuOrder : mainMenuOrder;
        // Remaining width split evenly between the three icons: iconsWidth 40 gives (176 - 120) /
        // 3 = 18 pixels.
        spacing = (176 - iconsWidth * menuColumns) / menuColumns;
        hasZbImage = false;
        if(reset)
            pendingSelect = 0;
        new AClosure(this, 4, 3).start();
        inputLocked = false;
    }

    private void showGameMenu(boolean reset)
    {
        // The game state is pushed so the continue item can pop it and go back to play.
        screenStack.addElement(new Integer(screenState));
        if(reset)
            pendingSelect = 0;
        menuType = 2;
        currentMenu = gameMenuTexts;
        currentMenuIds = gameMenuOrder;
        transitionPending = true;
        new AClosure(this, 4, 3).start();
    }


    /**
     * Отображение настроек музыки
     */
    private void showMusicMenu()
    {
        // Preselects the current music setting: index 1 is on and 0 is off in musicMenuTexts.
        pendingSelect = musicEnabled ? 1 : 0;

        menuType = 3;

        currentMenu = musicMenuTexts;
        currentMenuIds = musicMenuOrder;

        // Spacing here is computed from the icon strip's height rather than iconsWidth.
        spacing = (176 - carouselImage.getHeight() * menuColumns) / menuColumns;

        new AClosure(this, 4, 3).start();
    }

    /**
     * Отображение главного меню
     */
    private void drawMainMenu(Graphics graphics)
    {
        // While the window is closed only the backdrop is drawn.
        if(!drawDialogBackground(graphics))
            return;
        int x = 88 - iconsWidth / 2;
        int y = 102 - menuFieldHeight + menuIconsPosition;
        // In menuMode 3 the icons are clipped to the box around the centre slot, limited to the
        // open window.
        if(menuMode == 3)
        {
            int clipX = x - 2;
            int clipY = Math.max(y - 2, 102 - dialogHalfHeight + 1);
            int clipWidth = iconsWidth + 4;
            int clipHeight = Math.min(carouselImage.getHeight() + 4, 2 * dialogHalfHeight - 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        // With menuColumns 3, Java division gives -3 / 2 = -1, so offsets run from -2 to 2: five
        // icons, enough to fill both edges while the strip is between positions.
        for(int offset = -menuColumns / 2 - 1; offset <= menuColumns / 2 + 1; offset++)
        {
            // wrapIndex keeps the strip circular: at position 0 of five items, offset -2 shows
            // item 3.
            int icoIndex = wrapIndex(scrollPos + offset, menuTexts.length);
            int iconX = x + offset * (iconsWidth + spacing) - scrollOffset;
            int iconY = y;
            int iconWidth = iconsWidth;
            int iconHeight = carouselImage.getHeight();
            // iconOffsets holds each item's cell number in the icon strip; times iconsWidth it
            // gives the source x.
            int srcX = iconOffsets[icoIndex] * iconsWidth;
            int srcY = 0;
            drawImageClipped(graphics, carouselImage, iconX, iconY, iconWidth, iconHeight, srcX, srcY);
        }
		// The clip is widened back to the whole window band for the frame, label and arrows.
		if(menuMode == 3)
			graphics.setClip(0, 102 - dialogHalfHeight + 1, 176, 2 * dialogHalfHeight - 1);
		graphics.drawRect(x - 4, y - 4, iconsWidth + 7, carouselImage.getHeight() + 7);
		graphics.drawRect(x - 3, y - 3, iconsWidth + 5, carouselImage.getHeight() + 5);
		int textY = 102 + menuFieldHeight - menuTextMargin;
		// The label follows targetPos, not scrollPos, so during a scroll it already names the
		// destination item. With a sub-label, the two lines are placed half a line above and below
		// textY.
		if(menuSubTexts[wrapIndex(targetPos, menuTexts.length)] == null || menuSubTexts[wrapIndex(targetPos, menuTexts.length)].length == 0)
		{
			titleFont.drawText(graphics, menuTexts[wrapIndex(targetPos, menuTexts.length)], 88, textY, 33);
		}
		else
		{
			titleFont.drawText(graphics, menuTexts[wrapIndex(targetPos, menuTexts.length)], 88, textY - titleFont.lineHeight / 2, 33);
			titleFont.drawText(graphics, menuSubTexts[wrapIndex(targetPos, menuTexts.length)], 88, textY + titleFont.lineHeight / 2, 33);
		}
		// The left arrow uses the left half of the top row of arrowImage and the right arrow the
		// right half; both move inward as arrowOffset grows.
		int arrowY = textY - (titleFont.lineHeight / 2 + arrowImage.getHeight() / 4);
		int destX = arrowInset + arrowOffset;
		int arrowWidth = arrowImage.getWidth() / 2;
		int arrowHeight = arrowImage.getHeight() / 2;
		drawImageClipped(graphics, arrowImage, destX, arrowY, arrowWidth, arrowHeight, 0, 0);
		drawImageClipped(graphics, arrowImage, 176 - arrowInset - arrowOffset - arrowImage.getWidth() / 2, arrowY, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, arrowImage.getWidth() / 2, 0);
		// Resets the clip to the full screen and draws the window edges.
		drawBorderLines(graphics);
	}

    /**
     * Отрисовка фона и открытой части окна меню
     *
     * @return false, если окно меню закрыто
     */
    private boolean drawDialogBackground(Graphics graphics)
    {
        // Anchor 20 is TOP|LEFT.
        if(backBuffer != null)
            graphics.drawImage(backBuffer, 0, 0, 20);
        // dialogOffset is the window half-height, changed only through its accessors; 0 means
        // fully closed.
        if(dialogOffset == 0)
            return false;
        graphics.setColor(menuBorderColor);
        dialogHalfHeight = dialogOffset;
        // The clip is left on the band 102 ± dialogHalfHeight, so each caller's drawing stays
        // inside the window until drawBorderLines resets it.
        graphics.setClip(0, 102 - dialogHalfHeight, getWidth(), 2 * dialogHalfHeight);
        graphics.drawImage(dialogBackground, 0, 0, 0);
        return true;
    }

    /**
     * Отображение границ динамического окна меню
     */
    private void drawBorderLines(Graphics graphics)
    {
        // Restores the full-screen clip, then draws a black line at the top and bottom edge of the
        // window band.
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(0x000000);
        int lowerY = 102 - dialogHalfHeight;
        int upperY = 102 + dialogHalfHeight;
        graphics.drawLine(0, lowerY, getWidth(), lowerY);
        graphics.drawLine(0, upperY - 1, getWidth(), upperY - 1);
    }

    private void handleMainKey(int key) {
        if(inputBlocked)
            return;
        // Keys are ignored while the carousel lags a whole lap or more behind its target, e.g.
        // five items with scrollPos 0 and targetPos 5.
        if(Math.abs(scrollPos - targetPos) >= menuTexts.length)
            return;
        switch(getGameAction(key) ) {
        case LEFT:
            // In menuMode 3 the strip jumps at once; otherwise only targetPos moves and scrollPos
            // keeps its value here.
            if(menuMode == 3)
                targetPos = --scrollPos;
            else
                targetPos--;
            break;
        case RIGHT:
            if(menuMode == 3)
                targetPos = ++scrollPos;
            else
                targetPos++;
            break;
        case FIRE:
            // FIRE acts only once the carousel has stopped on its target.
            if(scrollPos == targetPos)
            {
                // Positions may pass the list bounds while scrolling; wrapping both back keeps
                // menuIds indexes valid, e.g. -1 with five items becomes 4.
                scrollPos = wrapIndex(scrollPos, menuTexts.length);
                targetPos = scrollPos;
                if(menuIds[scrollPos] == mainStartText)
                    startGame(true);
                else
                if(menuIds[scrollPos] == arcadeText)
                {
                    startDebugScenario(arcadeStartFrame);
                } else
                if(menuIds[scrollPos] == debugText)
                {
                    startDebugScenario(68);
                } else
                if(menuIds[scrollPos] == continueText)
                {
                    // Continue returns to the state pushed by showGameMenu.
                    new AClosure(this, 4, ((Integer)screenStack.pop()).intValue()).start();
                    new AClosure(this, 6).start();
                    return;
                } else
                if(menuIds[scrollPos] == aboutText)
                    showHelpScreen(4);
                else
                if(menuIds[scrollPos] == instructionsText)
                    showHelpScreen(5);
                else
                if(menuIds[scrollPos] == optionsText)
                    openOptionsMenu();
                else
                if(menuIds[scrollPos] == gotoMainText)
                {
                    // Back to main resets all game progress fields to their starting values;
                    // showMainMenu follows at the end of this branch.
                    transitionPending = true;
                    currentFrame = null;
                    loadedFrameId = -1;
                    arcadeActive = false;
                    phase = -1;
                    stage = -1;
                    activeParts = defaultParts;
                    jumpIndex = -1;
                    optionIndex = 0;
                    partsChanged = false;
                    useExtendedMenu = false;
                    hasZbImage = false;
                }
                else if (menuIds[scrollPos] == exitText) {
                    // Exit sets quitting, waits 50 ms through runBlockingTask, then starts
                    // AClosure code 99.
                    quitting = true;
                    runBlockingTask(50);
                    new AClosure(this, 99).start();
                    return;
                } else if (menuIds[scrollPos] == musicOffText) {
                    // Music choices set settingsChanged, which hideNotify and showNotify check
                    // before touching the player.
                    musicEnabled = false;
                    settingsChanged = true;
                } else if (menuIds[scrollPos] == musicOnText) {
                    musicEnabled = true;
                    settingsChanged = true;
                    new AClosure(this, 10).start();
                } else {
                    // Any other item leaves the menu without action.
                    break;
                }
                // After the music menu, or after leaving the game, the main menu is shown with its
                // first item.
                if(menuIds[scrollPos] == gotoMainText || menuType == 3)
                    showMainMenu(true);
            }
            break;
        }
    }

    private void openOptionsMenu() {
        // Starts on row 0, the OK row, and pushes the current state so OK can return to it.
        menuCursor = 0;
        screenStack.push(new Integer(screenState));
        new AClosure(this, 4, 6).start();
        new AClosure(this, 9).start();
    }

    /**
     * Отображение настроечного меню игры
     */
    private void drawOptionsMenu(Graphics g)
    {
        if(drawDialogBackground(g))
        {
            for(int i = 0; i < optionLabels.length; i++)
            {
                // Rows are placed bottom-up: with optionsBlockHeight 39, labelGap 6 and a 16-pixel
                // font, music is at y 71, sound at 93 and OK at 115.
                int y = 102 - optionsBlockHeight + (labelGap * 3) / 2 - 1 + (optionLabels.length - 1 - i) * (titleFont.lineHeight + labelGap);
                String label = optionLabels[i];
                // Rows are told apart by String reference: the music row shows the volume, the
                // sound row yesLabel or noLabel.
                if(optionLabels[i] == musicLabel)
                    label = (new StringBuffer()).append(label).append(": ").append(musicVolume).toString();
                else if (optionLabels[i] == soundLabel)
                    label = (new StringBuffer()).append(label).append(": ").append(musicEnabled ? yesLabel : noLabel).toString();
                titleFont.drawText(g, textLoader.decode(label), 176 / 2, y, 17);
                if(menuCursor == i)
                {
                    g.setColor(selectionColor);
                    // Two nested rectangles in selectionColor frame the cursor row.
                    g.drawRect(2, y, 171, titleFont.lineHeight + 1);
                    g.drawRect(1, y - 1, 173, titleFont.lineHeight + 3);
                    // Side arrows appear on every row except OK (row 0), since only music and
                    // sound react to LEFT and RIGHT.
                    if(menuCursor > 0)
                    {
                        drawImageClipped(g, arrowImage, arrowInset + arrowOffset / 2, (y + 1 + titleFont.lineHeight / 2) - arrowImage.getHeight() / 4, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, 0, 0);
						drawImageClipped(g, arrowImage, 176 - arrowInset - arrowOffset / 2 - arrowImage.getWidth() / 2, (y + 1 + titleFont.lineHeight / 2) - arrowImage.getHeight() / 4, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, arrowImage.getWidth() / 2, 0);
                    }
                    // Colour is reset to black for the next label.
                    g.setColor(0);
                }
            }

            drawBorderLines(g);
        }
    }

    private void handleOptionsKey(int keyCode)
    {
        if(inputBlocked)
            return;
        switch(getGameAction(keyCode))
        {
            // Rows are drawn bottom-up, so UP raises the index to move the cursor up, and from the
            // top row wrapIndex wraps back to OK.
            case UP:
                menuCursor = wrapIndex(++menuCursor, optionLabels.length);
                repaint();
                break;
            case LEFT:
                // Volume stays between 1 and maxVolume; LEFT at 1 does nothing.
                if(optionLabels[menuCursor] == musicLabel && musicVolume > 1)
                    musicVolume--;
                if(optionLabels[menuCursor] == soundLabel)
                {
                    // LEFT and RIGHT both toggle sound, starting code 10 when it becomes on and 11
                    // when it becomes off.
                    musicEnabled = !musicEnabled;
					(musicEnabled ? new AClosure(this, 10) : new AClosure(this, 11)).start();
				}
                repaint();
                break;
            case RIGHT:
                if(optionLabels[menuCursor] == musicLabel && musicVolume < maxVolume)
                    musicVolume++;
                if(optionLabels[menuCursor] == soundLabel)
                {
                    musicEnabled = !musicEnabled;
					(musicEnabled ? new AClosure(this, 10) : new AClosure(this, 11)).start();
				}
                repaint();
                break;
            case DOWN:
                menuCursor = wrapIndex(--menuCursor, optionLabels.length);
                repaint();
                break;
            case FIRE:
                // Only FIRE on OK leaves, popping the state pushed by openOptionsMenu.
                if(optionLabels[menuCursor] == okLabel)
                {
                    new AClosure(this, 4, ((Integer)screenStack.pop()).intValue()).start();
                }
                break;
        }
        // With music on, a changed volume is applied at once on the same 10x scale as loadMusic;
        // any failure, including a null player, is caught and ignored.
        if(!musicEnabled)
            return;
        switch(getGameAction(keyCode))
        {
            case LEFT:
            case RIGHT:
                try
                {
                    VolumeControl control = (VolumeControl)musicPlayer.getControl("VolumeControl");
                    if(control != null)
                        control.setLevel(musicVolume * 10);
                }
                catch(Exception _ex) { }
                break;
        }
    }

    private void showHelpScreen(int mode)
    {
        // Mode 5 shows the help text and any other mode the about text; both start at the top and
        // start AClosure code 4 with 5.
        System.gc();
        // addElement puts the state on top of the Stack, where pop finds it.
        screenStack.addElement(new Integer(screenState));
        currentLines = mode != 5 ? aboutLines : helpLines;
        lineScroll = 0;
        new AClosure(this, 4, 5).start();
    }

    private void drawHelpScreen(Graphics graphics)
    {
        if(!drawDialogBackground(graphics))
            return;
        graphics.setColor(0);
        // Draws up to visibleLines lines from lineScroll on. handleHelpKey keeps lineScroll at
        // most length - visibleLines, so line + lineScroll stays within the array.
        for(int line = 0; line < visibleLines && line < currentLines.length; line++)
        {
            int y;
            VectorFont font = currentFont;
            int codes[] = currentLines[line + lineScroll];
            // A line whose first code has fontFlags as its low byte is drawn bold, with that
            // marker code removed.
            if(codes != null && codes.length > 0 && (codes[0] & 0xFF) == fontFlags)
            {
                codes = VectorFont.skipCodes(codes, 1);
                font = boldFont;
            }
            y = 102 - helpHeight + linePadding + line * (currentFont.lineHeight + extraSpacing);
            // Lines wholly outside the current window band are skipped, so text appears line by
            // line as the window opens.
            if(y + currentFont.lineHeight <= 102 - dialogHalfHeight || y >= 102 + dialogHalfHeight)
                continue;
            // Text is centred a quarter of the arrow image width left of the middle, leaving room
            // for the arrows at the right edge.
            font.drawText(graphics, codes, 176 / 2 - arrowImage.getWidth() / 4, y, 17);
        }

        // The up arrow uses the lower-left quarter of arrowImage and shows when lines are hidden
        // above; the down arrow uses the lower-right quarter and shows when lines remain below.
        // Both bob with arrowOffset.
        if(lineScroll > 0)
            drawImageClipped(graphics, arrowImage, 176 - arrowImage.getWidth() / 2 - 2, 102 - helpHeight + arrowOffset / 2, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, 0, arrowImage.getHeight() / 2);
        if(lineScroll < currentLines.length - visibleLines)
            drawImageClipped(graphics, arrowImage, 176 - arrowImage.getWidth() / 2 - 2, (102 + helpHeight)  - arrowImage.getHeight() / 2 - arrowOffset / 2, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2);
        drawBorderLines(graphics);
    }

    private void handleHelpKey(int key) {
        if(inputBlocked)
            return;
        switch(getGameAction(key)) {
            case UP:
                // UP and DOWN move one line within 0 to length - visibleLines and repaint even at
                // a limit; a text shorter than the window never scrolls.
                if(lineScroll > 0)
                    lineScroll--;
                repaint();
                break;
            case DOWN:
                if(lineScroll < currentLines.length - visibleLines)
                    lineScroll++;
                repaint();
                break;
            case FIRE:
                // FIRE pops back to the state pushed by showHelpScreen.
                new AClosure(this, 4, ((Integer)screenStack.pop()).intValue()).start();
                break;
        }
    }

    private void drawFinishScreen( Graphics graphics )
    {
        if ( drawDialogBackground( graphics ) == false )
            return;

        // A real first result text of the current frame goes at the top and the finish text at the
        // bottom edge; when it starts with the '(-)' marker, only the finish text is drawn,
        // centred on 102.
        int y = 102 - finishHeight + finishMargin;
        if ( ( currentFrame != null ) && ( currentFrame.optionSubTexts[0][0][0] != textLoader.decode( "(-)" )[0] ) )
        {
            titleFont.drawText(graphics, currentFrame.optionSubTexts[0][0], 88, y, 17);
            y = 102 + finishHeight - finishMargin;
        }
        else
            y = 102 + titleFont.lineHeight / 2;

        titleFont.drawText(graphics, finishText, 88, y, 33);
        drawBorderLines(graphics);
    }

    private void handleFinishKey(final int key) {
        if(inputBlocked)
            return;
        switch(getGameAction(key)) {
        default:
            break;

        case FIRE:
            // FIRE clears the game, drops the frame image and returns to the main menu with its
            // first item.
            transitionPending = true;
            currentFrame = null;
            partsChanged = false;
            activeParts = defaultParts;
			frameImage = null;
			System.gc();
			showMainMenu(true);
			break;
        }
    }

    /**
     * stop music player
     */
    public final void hideNotify()
    {
        // Only touches the player when settingsChanged and musicEnabled are set and a player
        // exists; a playing player leads to startMusicOff.
        repaintNeeded = false;
        if(settingsChanged && musicEnabled && musicPlayer != null)
        {
            if(musicPlayer.getState() == Player.STARTED)
                startMusicOff();
        }
    }

    /**
     * start music player
     */
    public final void showNotify()
    {
        // Under the same conditions, a player that is not playing leads to startMusicOn.
        repaintNeeded = false;
        if(settingsChanged && musicEnabled && musicPlayer != null)
        {
            if(musicPlayer.getState() != Player.STARTED)
                startMusicOn();
        }
    }

    private void startGame(boolean reset)
    {
        // Resets panel colours, arrow timing, scroll shift and part mask for a new run.
        savedColor = lastColor;
        currentColor = defaultPanelColor;
        interval = baseInterval;
        scrollAmount = 0;
        activeParts = defaultParts;
		useExtendedMenu = false;
		new AClosure(this, 4, 10).start();
		// With reset, every frame's progress starts at 0 with one entry per loaded frame, and
		// since currentFrame is null the story starts from the first frame.
		if(reset)
		{
			currentFrame = null;
			phase = -1;
			loadedFrameId = 0;
			frameProgress = null;
			System.gc();
			frameProgress = new int[frames.size()];
		}
		// The first frame is stepped in right away, after AClosure code 4 with 10 has been
		// started.
		stepFrame();
        new AClosure(this, 6).start();
    }

    private void startDebugScenario(int frameId)
    {
        // A one-option frame of type 'I' numbered 0 whose params[0] is frameId, so the next step
        // can jump from it to frameId; loadedFrameId -1 forces the next image to be decoded.
        currentFrame = new ScenarioFrame(0, 0, 'I', 1, 1);
        currentFrame.params[0] = frameId;
        loadedFrameId = -1;
        // Progress of frame 70 is cleared first. startGame without reset keeps all other progress,
        // so frameProgress must already exist with at least 71 entries.
        frameProgress[70] = 0;
        startGame(false);
    }

    private void drawGameFrame(Graphics graphics) {
        // While FIRE is awaited in an aim stage, the moving tempOffset is copied into the bar
        // being aimed; once stepScenario clears waitingForKey the bar keeps its last value.
        if(waitingForKey && stage == 2)
            verticalBarOffset = tempOffset;
        else if(waitingForKey && stage == 3)
            horizontalBarOffset = tempOffset;
        // Fast path when only a bar moved: the old bar is painted over with barColor and the new
        // one drawn, without redrawing the back buffer; drawingBars is true meanwhile.
        if(repaintNeeded && (stage == 2 || stage == 3))
        {
            drawingBars = true;
            if(stage == 2)
            {
                graphics.setColor(barColor);
                graphics.fillRect(barX, barY, barWidth, barHeight);
                if(verticalBarOffset != 0)
                    barX = 88 - moveOffset - moveBase * (verticalBarOffset / Math.abs(verticalBarOffset)) + verticalBarOffset * moveMultiplier + arcadeArrowOffsetX;
                else
                    barX = 88 + moveOffset + arcadeArrowOffsetX;
                // Length grows with distance from centre, rounded down to even: offsets 3 and 4
                // add 2 to barLengthBase and offset 5 adds 4.
                barHeight = barLengthBase + (Math.abs(verticalBarOffset) - 1 >> 1 << 1);
                // Centred vertically on y 102 plus the config shift.
                barY = 102 - (barHeight >> 1) + arcadeArrowOffsetY;
                graphics.setColor(highlightColor);
                graphics.fillRect(barX, barY, barWidth, barHeight);
            }
            if(stage == 3)
            {
                graphics.setColor(barColor);
                graphics.fillRect(barX2, barY2, barLength, barWidth);
                // Same placement rule as the vertical bar, moved along y instead of x.
                if(horizontalBarOffset != 0)
                    barY2 = 102 - moveOffset - moveBase * (horizontalBarOffset / Math.abs(horizontalBarOffset)) + horizontalBarOffset * moveMultiplier + arcadeArrowOffsetY;
                else
                    barY2 = 102 + moveOffset + arcadeArrowOffsetY;
                barLength = barLengthBase + 2 * ((Math.abs(horizontalBarOffset) - 1) / 2);
                barX2 = 88 - barLength / 2 + arcadeArrowOffsetX;
                graphics.setColor(highlightColor);
                graphics.fillRect(barX2, barY2, barLength, barWidth);
            }
            drawingBars = false;
            return;
        }
        // Full repaint: back buffer first, then aiming bars, text panel and hint.
        repaintNeeded = false;
        graphics.drawImage(backBuffer, 0, 0, 20);
        // Panel height is 5 pixels plus one font line per wrapped line of the shown text: three
        // 12-pixel lines give 41, so the panel starts at y 164.
        textHeight = frameTexts != null ? 5 + smallFont.lineHeight * frameTexts[optionIndex].length : 0;
        int panelY = 205 - textHeight;
        // Bars are drawn only while no hint is showing; repaintNeeded is then set so later bar
        // moves take the fast path.
        if(arcadeActive && pendingTextIndex < 0)
        {
            if(stage == 2 || stage == 3)
            {
                barX = verticalBarOffset != 0 ? 88 - moveOffset - moveBase * (verticalBarOffset / Math.abs(verticalBarOffset)) + verticalBarOffset * moveMultiplier : 88 - moveOffset;
                barX += arcadeArrowOffsetX;
                barHeight = barLengthBase + (Math.abs(verticalBarOffset) - 1 >> 1 << 1);
                barY = (102 - (barHeight >> 1)) + arcadeArrowOffsetY;
                graphics.setColor(highlightColor);
                graphics.fillRect(barX, barY, barWidth, barHeight);
                if(pendingTextIndex < 0)
                    repaintNeeded = true;
            }
            if(stage == 3)
            {
                barY2 = horizontalBarOffset != 0 ? 102 - moveOffset - moveBase * (horizontalBarOffset / Math.abs(horizontalBarOffset)) + horizontalBarOffset * moveMultiplier : 102 - moveOffset;
                barY2 += arcadeArrowOffsetY;
                barLength = barLengthBase + 2 * ((Math.abs(horizontalBarOffset) - 1) / 2);
                barX2 = 88 - barLength / 2 + arcadeArrowOffsetX;
                graphics.setColor(highlightColor);
                graphics.fillRect(barX2, barY2, barLength, barWidth);
            }
        }
        if(stage != 2 && stage != 3 && phase != 0)
        {
            boolean showArrows = false;
            // Choice arrows show in phase 1 for D or C frames with more than one option, or in
            // stage 1 with more than three options; J and V frames never show them.
            if((phase == 1 && (currentFrame.type == TYPE_D || currentFrame.type == 'C' || currentFrame.type == 'J' || currentFrame.type == 'V') && currentFrame.optionCount > 1) || (phase == 1 && stage == 1 && currentFrame.optionCount > 3))
                showArrows = true;
            if(phase == 1 && (currentFrame.type == 'J' || currentFrame.type == 'V'))
                showArrows = false;
            if(phase != 1 && phase != 3)
            {
                // In the result phase the code comes from the second half of codes, optionIndex +
                // optionCount. A non-negative code draws that square cell of barImage, as wide as
                // the image is tall, just above the panel.
                if(phase == 2 && currentFrame.codes[optionIndex + currentFrame.optionCount] >= 0)
                    drawImageClipped(graphics, barImage, 5, (panelY - 1) - barImage.getHeight(), barImage.getHeight(), barImage.getHeight(), barImage.getHeight() * currentFrame.codes[optionIndex + currentFrame.optionCount], 0);
            } else
            {
                if(currentFrame.codes[optionIndex] >= 0)
                    drawImageClipped(graphics, barImage, 5, (panelY - 1) - barImage.getHeight(), barImage.getHeight(), barImage.getHeight(), barImage.getHeight() * currentFrame.codes[optionIndex], 0);
                graphics.setColor(showArrows ? currentColor : currentFrame.codes[optionIndex] >= 0 ? selectedColor : lightColor);
            }
            // Example: code 4 fills the panel with warmColor and a negative code with lightColor;
            // this choice replaces any colour set just above.
            switch(currentFrame.codes[optionIndex + (phase == 2 ? currentFrame.optionCount : 0)])
            {
                case 0:
                    graphics.setColor(showArrows ? currentColor : selectedColor); break;
                case 1:
                case 2:
                case 3:
                    graphics.setColor(activeColor); break;
                case 4:
                case 5:
                    graphics.setColor(warmColor); break;
                default:
                    graphics.setColor(lightColor); break;
            }
            // The panel is a rounded box across the full width with a foreground outer edge and an
            // outline-coloured inner edge.
            graphics.fillRoundRect(0, panelY - 1, 175, 205 - panelY, 12, 12);
            graphics.setColor(foregroundColor);
            graphics.drawRoundRect(0, panelY - 1, 175, 205 - panelY, 12, 12);
            graphics.setColor(outlineColor);
            graphics.drawRoundRect(1, panelY, 173, (205 - panelY) - 2, 12, 12);
            graphics.setColor(outlineColor);
            int[][] codes = frameTexts != null ? frameTexts[optionIndex] : null;

            if(codes != null)
                drawTextLines(graphics, codes, 88, (panelY + 205 - 1) / 2, smallFont, true, 0);
            if(showArrows)
            {
                // Arrows move inward by scrollAmount / 100, so 250 shifts each by 2 pixels.
                int arrowX = minMargin + scrollAmount / 100 + 1;
				int arrowY = (panelY + 205) / 2 - arrowImage.getHeight() / 4 - 1;
				drawImageClipped(graphics, arrowImage, arrowX, arrowY, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, 0, 0);
			    arrowX = 176 - minMargin - arrowImage.getWidth() / 2 - scrollAmount / 100;
				drawImageClipped(graphics, arrowImage, arrowX, arrowY, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, arrowImage.getWidth() / 2, 0);
            }
        }
        // The hint is drawn last, over everything else.
        drawHint(graphics, pendingTextIndex);
    }

    private void drawHint(Graphics graphics, int hintIndex)
    {
        if(hintIndex >= 0)
        {
            // Wraps the hint at 158 pixels and centres the block on y 102: four 12-pixel lines
            // start at 78.
            int[][] lines = smallFont.wrapText(hintTexts[hintIndex], 158, fontSpacingX, fontSpacingY);
            for(int i = 0; i < lines.length; i++)
            {
                graphics.setColor(foregroundColor);
                drawOutlinedText(graphics, lines[i], 176 / 2, 102 - lines.length * smallFont.lineHeight / 2 + i * smallFont.lineHeight, 17, outlineColor, currentFont);
            }
        }
    }

    private void handleGameKey( int key )
    {
        // Hint 3, shown before the first aim, is closed by any key: tempOffset restarts at -100,
        // the image is redrawn without the hint and FIRE is awaited.
        if(this.pendingTextIndex == 3)
        {
            tempOffset = -100;
            pendingTextIndex = -1;
            loadFrameImage(currentFrame.imageId, true);
            waitingForKey = true;
            return;
        }
        // Any other key first closes a showing hint.
        pendingTextIndex = -1;
        // Either sign of softKey2 opens the game menu.
        if(key == softKey2 || key == -softKey2)
        {
            showGameMenu(true);
            return;
        } else
        {
            if(getGameAction(key) == FIRE)
            {
                stepFrame();
                return;
            }
            int maxCount = -1;
            // LEFT and RIGHT cycle options only while choosing: all options in D and C frames, all
            // but the two added texts in arcade stage 1.
            if((currentFrame.type == TYPE_D || currentFrame.type == 'C') && phase == 1)
                maxCount = currentFrame.optionCount;
            if(currentFrame.type == 'A' && stage == 1 && phase == 1)
                maxCount = currentFrame.optionCount - 2;
            if(maxCount > 0)
            {
                switch(getGameAction(key))
                {
                    case LEFT:
                        optionIndex = wrapIndex(--optionIndex, maxCount);
                        repaint();
                        return;

                    case RIGHT:
                        optionIndex = wrapIndex(++optionIndex, maxCount);
                        repaint();
                        return;

                    default:
                        break;
                }
            }
            // Other keys in A frames just repaint.
            if(currentFrame.type == 'A')
            {
                repaint();
                return;
            }
            // Other key codes except 1, 2, 5 and 6 show hint 1 again, marked unseen first, when no
            // choice is open or the frame has only one option.
            if(key != 1 && key != 6 && key != 2 && key != 5)
            {
                if(phase != 1 || currentFrame.optionTexts.length <= 1)
                {
                    seenFlags[1] = false;
                    pendingTextIndex = 1;
                    repaint();
                }
            }
            return;
        }
    }

    private void stepFrame() {
        // Repeats the step while the shown text starts with the '(-)' marker, comparing only the
        // first glyph code; E frames outside phase 1 stop the chain.
        stepScenario();
        if(currentFrame.type == 'E' && phase != 1)
            return;
        // пустые тексты "(-)" пропускаются
        if(frameTexts != null && frameTexts[optionIndex][0][0] == textLoader.decode("(-)")[0])
            stepFrame();
    }

    /**
     * Steps taken on each FIRE in the game. Phase 1 (choice) always turns into phase 2 (result
     * text) first. In an arcade frame, stage then moves 1, 5, 2, 3, 4; otherwise, or after the
     * arcade ends, the frame jumps through its params and the new frame's phase, option and part
     * mask are set.
     */
    private void stepScenario() {
        // During aiming, FIRE counts only while a bar is moving.
        if(stage == 2 || stage == 3)
            if(!waitingForKey)
                return;
        if(phase == 1)
        {
            phase = 2;
            frameTexts = currentFrame.optionSubTexts;
            repaint();
            return;
        }
        if(arcadeActive)
        {
            if(stage == 1)
            {
                // Stage 1 to 5: the chosen option is saved as progress (index + 1), its part mask
                // params[2i + 1] is applied, and the first added text (index length - 2) is shown.
                stage = 5;
                phase = 1;
                frameTexts = currentFrame.optionTexts;
                activeParts = currentFrame.params[optionIndex * 2 + 1];
                frameProgress[currentFrame.frameNumber] = optionIndex + 1;
                optionIndex = frameTexts.length - 2;
                loadFrameImage(currentFrame.imageId, true);
                repaint();
                return;
            }
            if(stage == 5)
            {
                optionIndex = frameProgress[currentFrame.frameNumber] - 1;
                // Stage 5 to 2: the saved choice is restored and jumpIndex marks where a hit
                // leads. For two options the params are [0] miss target, [1] option 0 mask, [2]
                // option 0 hit target, [3] option 1 mask, [4] option 1 hit target; option 1 gives
                // jumpIndex 4.
                jumpIndex = 2 * optionIndex + 2;
                stage = 2;
                waitingForKey = true;
                // On the very first aim hint 3 is shown and waiting starts only after
                // handleGameKey closes it.
                if(!seenFlags[3])
                {
                    pendingTextIndex = 3;
                    seenFlags[3] = true;
                    waitingForKey = false;
                }
                phase = 3;
                loadFrameImage(currentFrame.imageId, true);
                repaint();
                return;
            }
            if(stage == 2)
            {
                // Stage 2 to 3: the vertical bar freezes, a synchronous repaint shows it, then
                // after 700 ms horizontal aiming starts from tempOffset.
                waitingForKey = false;
                repaint();
                serviceRepaints();
                phase = 3;
                repaintNeeded = false;
                runBlockingTask(700);
                stage = 3;
                horizontalBarOffset = tempOffset;
                loadFrameImage(currentFrame.imageId, false);
				waitingForKey = true;
				return;
            }
			if(stage == 3)
			{
				waitingForKey = false;
				repaint();
				serviceRepaints();
				runBlockingTask(350);
                // Hit when both offsets are within winRadius: with winRadius 2, offsets -1 and 2
                // hit while -1 and 3 miss. A miss sets hasZbImage so the Zb overlay is drawn.
                if(Math.abs(verticalBarOffset) <= winRadius && Math.abs(horizontalBarOffset) <= winRadius)
                {
                    hadHit = true;
                    hasZbImage = false;
                } else
                {
                    hadHit = false;
                    hasZbImage = true;
                }
				stage = 4;
				phase = 2;
				// The result of the first added text is shown in phase 2.
				optionIndex = currentFrame.optionCount - 2;
				frameTexts = currentFrame.optionSubTexts;
				loadFrameImage(currentFrame.imageId, true);
				repaint();
				return;
            }
            if(stage == 4)
            {
                // On a hit the last added text is shown as a choice-phase text and the arcade
                // ends; the next FIRE turns it into its result, and the one after jumps through
                // jumpIndex to the hit target.
                if(hadHit)
                {
                    optionIndex = currentFrame.optionCount - 1;
                    phase = 1;
                    frameTexts = currentFrame.optionTexts;
                    arcadeActive = false;
					useExtendedMenu = false;
                    repaint();
                    return;
                }
                // On a miss the arcade ends, the extended menu is enabled and optionIndex 0 falls
                // through, so the jump below goes to params[0].
                arcadeActive = false;
                if(hadHit)
                    stage = -1;
                jumpIndex = -1;
				useExtendedMenu = true;
				optionIndex = 0;
				phase = 1;
            }
        }
        if(currentFrame == null)
        {
            // No current frame means a new run, starting from vector element 0.
            currentFrame = (ScenarioFrame)frames.firstElement();
            phase = 1;
            hasZbImage = false;
        } else
        if(!arcadeActive)
        {
            // An E frame ends the story; its result texts are kept for the finish screen.
            if(currentFrame.type == 'E')
            {
                frameTexts = currentFrame.optionSubTexts;
        		new AClosure(this, 4, 89).start();
		        return;
            }
            if(currentFrame.type == 'J')
            {
				// J frames pick their target from another frame's progress: progress p of frame
				// params[0] selects params[p + 1], so an unanswered frame (0) leads to params[1].
				jumpIndex = frameProgress[currentFrame.params[0]] + 1;
            }
            if(jumpIndex > 0)
            {
                // A jumpIndex from a J frame or an arcade hit overrides the option's own param.
                jumpFrame(currentFrame.params[jumpIndex]);
                jumpIndex = -1;
                if(currentFrame.type != 'A' && stage == 4)
                    stage = -1;
            } else
            {
                if(!arcadeActive && currentFrame.type != 'A' && stage == 4)
                    stage = -1;
                // Other frames jump to params[optionIndex], the chosen option's target.
                jumpFrame(currentFrame.params[optionIndex]);
            }
            // After a return through 999, an arcade frame is entered again at stage 1 with the
            // earlier choice restored; any other frame is left again at once through its
            // params[optionIndex].
            if(jumpPending)
            {
                jumpPending = false;
                if(currentFrame.type == 'A')
                {
                    arcadeActive = true;
                    phase = 2;
                    stage = 1;
                    if(frameProgress[currentFrame.frameNumber] > 0)
                        optionIndex = frameProgress[currentFrame.frameNumber] - 1;
                    stepFrame();
                    return;
                }
                currentFrame = (ScenarioFrame)frames.elementAt(currentFrame.params[optionIndex]);
            }
        }
        if(!arcadeActive)
        {
            // Choice frames open in phase 1 with hint 2 the first time a choice has more than one
            // option, or hint 0 for J and V; other frames open in phase 3 with hint 0 the first
            // time. seenFlags makes each hint show once.
            if(currentFrame.type == TYPE_D || currentFrame.type == 'C' || currentFrame.type == 'J' || currentFrame.type == 'V' || (currentFrame.type == 'A' && stage == 1))
            {
                phase = 1;
                if(currentFrame.type == 'J' || currentFrame.type == 'V')
                {
                    if(!seenFlags[0])
                    {
                        pendingTextIndex = 0;
                        seenFlags[0] = true;
                    }
                } else
				if(!seenFlags[2] && currentFrame.optionTexts.length > 1)
                {
                    pendingTextIndex = 2;
                    seenFlags[2] = true;
                }
            } else
            {
                phase = 3;
                if(!seenFlags[0])
                {
                    pendingTextIndex = 0;
                    seenFlags[0] = true;
                }
            }
            if(currentFrame.type == 'A')
            {
                arcadeActive = true;
                stage = 1;
                phase = 1;
                partsChanged = true;
                // The first arcade frame reached is stored, and the arcade item of the extended
                // main menu restarts from it.
                if(arcadeStartFrame < 0)
				{
					arcadeStartFrame = currentFrame.frameNumber;
                    useExtendedMenu = true;
                }
            }
            // J preselects from the referenced frame's progress and V from its own, capped at the
            // last option: progress 5 with three options gives 2.
            if(currentFrame.type == 'J')
				optionIndex = frameProgress[currentFrame.params[0]];
            else if(currentFrame.type == 'V')
            {
                optionIndex = frameProgress[currentFrame.frameNumber];
                if(optionIndex >= currentFrame.optionCount)
                    optionIndex = currentFrame.optionCount - 1;
            } else
            {
                optionIndex = 0;
            }
            if(currentFrame.type == 'C')
            {
                // C frames set the part mask from their extra param, params[optionCount], and
                // force the parts to be drawn.
                activeParts = currentFrame.params[currentFrame.optionCount];
                partsChanged = true;
            }
        }
        frameTexts = currentFrame.optionTexts;
        // C frames always redraw so their part mask shows even when the image is unchanged.
        if(currentFrame.type == 'C')
        {
            loadFrameImage(currentFrame.imageId, true);
        } else
        {
            loadFrameImage(currentFrame.imageId, false);
        }
        repaint();
    }

    private void jumpFrame(int frameId) {
        // Progress is stored as option + 1 so 0 means never answered; A frames keep the value
        // written at stage 1.
        if(currentFrame.type != 'A')
            frameProgress[currentFrame.frameNumber] = optionIndex + 1;
        // 999 - возврат к предыдущему фрейму
        if(frameId == 999)
        {
            frameId = prevFrame;
            // jumpPending tells stepScenario that this jump went back, so it moves on from the
            // restored frame.
            jumpPending = true;
        }
        prevFrame = currentFrame.frameNumber;
		currentFrame = (ScenarioFrame)frames.elementAt(frameId);
		// Parts drawn for a C frame are dropped when the next frame uses a different image.
		if(currentFrame.imageId != loadedFrameId)
			partsChanged = false;
	}

    /**
     * Keeps a mutable 176x205 back buffer holding the frame image, visible parts, overlays and the
     * aim label. Images decoded from a file are immutable, so a backBuffer such as title.png or
     * the loaded splash is replaced before drawing into it.
     */
    private void loadFrameImage(int imageId, boolean redraw) {
        System.out.println("UPD - REQ");
        System.gc();
        if(backBuffer == null || !backBuffer.isMutable())
            backBuffer = Image.createImage(176, 205);
        // The value 64 reuses the image already loaded.
        if(imageId == 64)
            imageId = loadedFrameId;
        // A new image forces a redraw; its file name is the image id as a character, so id 'C'
        // loads /C.png. A failed load shows a message and skips the redraw.
        if(loadedFrameId != imageId)
        {
            frameImage = null;
            redraw = true;
            System.gc();
            try
            {
                frameImage = Image.createImage((new StringBuffer()).append("/").append((char)imageId).append(".png").toString());
            }
            catch(IOException exception)
            {
                exception.printStackTrace();
                setMessage((new StringBuffer()).append("Cant load /").append((char)imageId).append(".png").toString());
                return;
            }
            loadedFrameId = currentFrame.imageId;
        }
        if(redraw)
        {
            Graphics graphics = backBuffer.getGraphics();
            graphics.drawImage(frameImage, 0, 0, 0);
            // Parts are drawn in every arcade stage, or when a C frame set partsChanged.
            if(stage == 4 || stage == 2 || stage == 3 || stage == 1 || stage == 5 || partsChanged)
            {
                // Bits 0 to 4 of activeParts select part1.png to part5.png at partXs and partYs;
                // mask 0x05 draws part3 and then part1 on top. Each part is decoded again on every
                // redraw.
                for(int j = 4; j >= 0; j--)
                {
                    if((activeParts & bitMasks[j]) <= 0)
                        continue;
                    try
                    {
                        graphics.drawImage(Image.createImage((new StringBuffer()).append("/part").append(j + 1).append(".png").toString()), partXs[j], partYs[j], 0);
                    }
                    catch(IOException exception)
                    {
                        exception.printStackTrace();
                    }
                }

            }
            // After a miss the Zb overlay is drawn centred at (88, 102).
            if(stage == 4 && hasZbImage)
                try
                {
                    graphics.drawImage(Image.createImage("/Zb.png"), 88, 102, 3);
                }
                catch(IOException exception)
                {
                    exception.printStackTrace();
                    setMessage("Can't load Zb.png");
                }
            // hud.png is centred on the screen during aiming unless a hint is open.
            if(arcadeActive && (stage == 2 || stage == 3))
                try
                {
                    if(pendingTextIndex < 0)
                        graphics.drawImage(Image.createImage("/hud.png"), 88, 102, 3);
                }
                catch(IOException exception)
                {
                    exception.printStackTrace();
                    setMessage("Can't load hud.png");
                }
        }
        // Aim label at the top right: the area behind it is restored from frameImage through a
        // clip, then the text is drawn. A label 50 pixels wide sits at x 122 with a clip starting
        // at 116, 57 pixels wide.
        if((stage == 2 || stage == 3) && pendingTextIndex < 0)
        {
            int codes[] = null;
            VectorFont font = boldFont;
            if(stage == 2)
                codes = arcadeText1;
            else if(stage == 3)
                codes = arcadeText2;
            int width = font.measureWidth(codes);
            int height = font.lineHeight;
            int x = 172 - width;
            Graphics g = backBuffer.getGraphics();
            g.setClip(x - width / 10 - 1, 2, width + width / 10 + 2, height + 2);
            g.drawImage(frameImage, 0, 0, 0);
            g.setColor(0xFFFF);
            drawOutlinedText(g, codes, x, 3, 20, 0, font);
            g.setColor(0);
            // The clip is reset so later drawing into the buffer is not limited.
            g.setClip(0, 0, 176, 205);
        }
    }

    private void setMessage(String text) {
        // Switching straight to state 99 means the next key press quits, so every config, scenario
        // or image error reported here ends the app.
        screenState = 99;
        messageText = text;
        repaint();
    }

    private void drawMessageScreen(Graphics graphics)
    {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 176, 205);
        graphics.setColor(0);
        // The message is decoded with the game charset, wrapped at 158 pixels and centred on y
        // 102.
        int[][] message = smallFont.wrapText(textLoader.decode(messageText), 158, fontSpacingX, fontSpacingY);
        drawTextLines(graphics, message, 88, 102, smallFont, true, 0);
    }

    private static void quitGame()
    {
        // Calls destroyApp(true) on the MIDlet held in Main.currentMidlet.
        Main.currentMidlet.destroyApp(true);
    }

    /**
     * Draws the width by height window of image whose top-left in the image is (srcX, srcY),
     * placing it at (x, y). It intersects that window with the current clip, draws the whole image
     * shifted by (-srcX, -srcY) so only the window shows, then restores the clip. Example: the
     * right half of a 40-pixel-wide arrow image uses width 20 and srcX 20, drawing the image at x
     * - 20. An empty intersection, or one starting above or left of 0, draws nothing.
     */
    private static void drawImageClipped( Graphics graphics, Image image, int x, int y, int width, int height, int srcX, int srcY )
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int left = Math.max( x, clipX );
        int top = Math.max( y, clipY );
        int right = Math.min( x + width, clipX + clipWidth );
        int bottom = Math.min( y + height, clipY + clipHeight );
        graphics.setClip( left, top, right - left, bottom - top );
        if ( ( left < 0 ) || ( top < 0 ) || ( ( right - left ) <= 0 ) || ( ( bottom - top ) <= 0 ) )
        {
            graphics.setClip( clipX, clipY, clipWidth, clipHeight );
            graphics.clipRect( clipX, clipY, clipWidth, clipHeight );
        } else
        {
            graphics.clipRect( left, top, right - left, bottom - top );
            graphics.drawImage( image, x - srcX, y - srcY, 20 );
            graphics.setClip( clipX, clipY, clipWidth, clipHeight );
            graphics.clipRect( clipX, clipY, clipWidth, clipHeight );
        }
    }

    /**
     * Lines are placed lineHeight + lineGap apart with HCENTER|TOP anchors; with shouldCenter, y
     * moves up by half the block, so three 12-pixel lines with gap 0 start 18 pixels above y.
     */
    private static void drawTextLines( Graphics graphics, int[][] lines, int x, int y, VectorFont font, boolean shouldCenter, int lineGap )
    {
        if ( shouldCenter )
            y -= ( ( lines.length * ( font.lineHeight + lineGap ) ) / 2 );

        for ( int i = 0; i < lines.length; ++i )
            font.drawText( graphics, lines[i], x, y + i * ( font.lineHeight + lineGap ), 17 );

    }

    /**
     * Wraps value into 0 to size - 1 for either sign by adding whole multiples of size: -1 with
     * size 5 adds 5 and gives 4, -6 adds 10 and gives 4, and 7 gives 2. A size of 0 throws
     * ArithmeticException.
     */
    public static int wrapIndex(int value, int size)
    {
        if ( value >= 0 )
            return value % size;
        int cycles = -value / size + 1;
        return ( value + cycles * size ) % size;
    }

    /**
     * Draws the text in outlineColor at each of the eight one-pixel neighbour offsets, then once
     * in the colour set on entry, giving a one-pixel outline.
     */
    private static void drawOutlinedText( Graphics graphics, int[] codes, int x, int y, int align, int outlineColor, VectorFont font )
    {
        int color = graphics.getColor();
        graphics.setColor( outlineColor );
        font.drawText( graphics, codes, x + 1, y + 1, align );
        font.drawText( graphics, codes, x - 1, y, align );
        font.drawText( graphics, codes, x + 1, y, align );
        font.drawText( graphics, codes, x, y - 1, align );
        font.drawText( graphics, codes, x, y + 1, align );
        font.drawText( graphics, codes, x - 1, y - 1, align );
        font.drawText( graphics, codes, x - 1, y + 1, align );
        font.drawText( graphics, codes, x + 1, y - 1, align );
        font.drawText( graphics, codes, x + 1, y + 1, align );
        graphics.setColor( color );
        font.drawText( graphics, codes, x, y, align );
    }

    /**
     * Blocks the calling thread for a task started as AClosure code 8 with the duration. Called
     * from key handling, as stepScenario does with 700 and 350, it holds up input and painting for
     * that time.
     */
    private void runBlockingTask( int duration )
    {
        // A call while a task is already running returns at once, without any delay.
        if ( taskBusy == true )
            return;
        // The wait loop ends only when taskBusy is false after a notify on syncLock; this method
        // never clears taskBusy itself, and a wake-up with the flag still set waits again.
        synchronized(syncLock)
        {
            taskBusy = true;
            new AClosure( this, 8, duration ).start();
            try
            {
                while ( taskBusy == true )
                    syncLock.wait();
            }
            catch ( Exception exception )
            {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Static accessors from here on expose private fields; set methods return the value stored,
     * and add and subtract methods return the updated field.
     */
    public static int getDialogOffset(GameCanvas gameCanvas) {
        return gameCanvas.dialogOffset;
    }

    public static int getMenuFieldHeight() {
        return menuFieldHeight;
    }

    public static int getOptionsBlockHeight() {
        return optionsBlockHeight;
    }

    public static int getFinishHeight() {
        return finishHeight;
    }

	/**
	 * Image setters only store the reference; the image is drawn on the next paint that uses it.
	 */
	public static Image setSplashImage( GameCanvas gameCanvas, Image image )
	{
		gameCanvas.splashImage = image;
		return image;
	}

    public static void showMessage( GameCanvas gameCanvas, String message )
    {
        gameCanvas.setMessage( message );
    }

	public static Image setArrowImage(GameCanvas gameCanvas, Image image) {
		gameCanvas.arrowImage = image;
		return image;
	}

	public static Image setLoadedImage( GameCanvas gameCanvas, Image newImage )
	{
		gameCanvas.loadedImage = newImage;
		return newImage;
	}

	/**
	 * onLoadingComplete waits for exactly 100, and drawLoadingScreen switches from the bar to the
	 * prompt at 100 or more.
	 */
	public static int setLoadProgress(GameCanvas gameCanvas, int x) {
		gameCanvas.loadProgress = x;
		return x;
	}

	/**
	 * Replacing frameProgress replaces every saved answer that jumpFrame, J and V frames read; it
	 * needs one entry per frame.
	 */
	public static int[] setFrameProgress(GameCanvas gameCanvas, int[] progress) {
		gameCanvas.frameProgress = progress;
		return progress;
	}

    /**
     * Returns the live vector of frames, including null gaps for indexes never listed.
     */
    public static Vector getFrames(GameCanvas gameCanvas) {
        return gameCanvas.frames;
    }

	public static Image setBarImage(GameCanvas gameCanvas, Image newImage) {
		gameCanvas.barImage = newImage;
		return newImage;
	}

	public static Image setCarouselImage(GameCanvas gameCanvas, Image newImage) {
		gameCanvas.carouselImage = newImage;
		return newImage;
	}

	public static Image setDialogBackground( GameCanvas gameCanvas, Image newImage )
	{
		gameCanvas.dialogBackground = newImage;
		return newImage;
	}

	public static int getLoadProgress( GameCanvas gameCanvas )
	{
		return gameCanvas.loadProgress;
	}

	public static int getTimeoutMs() {
		return timeoutMs;
	}

	public static boolean setLoadingActive( GameCanvas gameCanvas, boolean active )
	{
		gameCanvas.loadingActive = active;
		return active;
	}

	public static int getScreenState() {
		return screenState;
	}

	/**
	 * Changes the screen that paint and keyPressed use at once, without calling repaint.
	 */
	public static int setScreenState(int state) {
		screenState = state;
		return state;
	}

	public static int getPendingSelect(GameCanvas gameCanvas) {
		return gameCanvas.pendingSelect;
	}

	/**
	 * handleMainKey compares scrollPos and targetPos: FIRE works only when they are equal.
	 */
	public static int setScrollPos(GameCanvas gameCanvas, int x) {
		gameCanvas.scrollPos = x;
		return x;
	}

	public static int setTargetPos(GameCanvas gameCanvas, int x) {
		gameCanvas.targetPos = x;
		return x;
	}

	public static int setPendingSelect(GameCanvas gameCanvas, int x) {
		gameCanvas.pendingSelect = x;
		return x;
	}

	/**
	 * menuTexts length sets how wrapIndex cycles the carousel, so menuSubTexts, menuIds and
	 * iconOffsets need at least as many entries.
	 */
	public static int[][] setMenuTexts(GameCanvas gameCanvas, int[][] newTexts) {
		gameCanvas.menuTexts = newTexts;
		return newTexts;
	}

	public static int[][] getCurrentMenu(GameCanvas gameCanvas) {
		return gameCanvas.currentMenu;
	}

	public static int[][] setMenuSubTexts(GameCanvas gameCanvas, int[][] newSubTexts) {
		gameCanvas.menuSubTexts = newSubTexts;
		return newSubTexts;
	}

	public static int getMenuArrowMoveSize() {
		return menuArrowMoveSize;
	}

	public static int getArrowInset() {
		return arrowInset;
	}

	public static Image getArrowImage(GameCanvas gameCanvas) {
		return gameCanvas.arrowImage;
	}

	public static int getFontSpacingX(GameCanvas gameCanvas) {
		return gameCanvas.fontSpacingX;
	}

	public static int getFontSpacingY(GameCanvas gameCanvas) {
		return gameCanvas.fontSpacingY;
	}

	public static VectorFont getTitleFont(GameCanvas gameCanvas) {
		return gameCanvas.titleFont;
	}

	public static int[][] getMenuTexts(GameCanvas gameCanvas) {
		return gameCanvas.menuTexts;
	}

	public static int[][] getMenuSubTexts(GameCanvas gameCanvas) {
		return gameCanvas.menuSubTexts;
	}

	/**
	 * handleMainKey compares these entries with the label arrays by reference.
	 */
	public static int[][] setMenuIds(GameCanvas gameCanvas, int[][] newIds) {
		gameCanvas.menuIds = newIds;
		return newIds;
	}

	public static int[] setIconOffsets(GameCanvas gameCanvas, int[] offsets) {
		gameCanvas.iconOffsets = offsets;
		return offsets;
	}

	public static int[] getCurrentMenuIds(GameCanvas gameCanvas) {
		return gameCanvas.currentMenuIds;
	}

	/**
	 * menuMode 3 makes LEFT and RIGHT move the carousel at once and clips icons to the centre
	 * slot.
	 */
	public static int setMenuMode(GameCanvas gameCanvas, int x) {
		gameCanvas.menuMode = x;
		return x;
	}

	public static int getMenuType(GameCanvas gameCanvas) {
		return gameCanvas.menuType;
	}

	public static int setPendingOffset(GameCanvas gameCanvas, int x) {
		gameCanvas.pendingOffset = x;
		return x;
	}

	public static int getMenuArrowMoveStep() {
		return menuArrowMoveStep;
	}

	public static int setArrowOffset(GameCanvas gameCanvas, int x) {
		gameCanvas.arrowOffset = x;
		return x;
	}

	public static int getTargetPos(GameCanvas gameCanvas) {
		return gameCanvas.targetPos;
	}

	public static int getScrollPos(GameCanvas gameCanvas) {
		return gameCanvas.scrollPos;
	}

	public static int getScrollOffset(GameCanvas gameCanvas) {
		return gameCanvas.scrollOffset;
	}

	public static int getIconsWidth() {
		return iconsWidth;
	}

	public static int getSpacing(GameCanvas gameCanvas) {
		return gameCanvas.spacing;
	}

	public static int getMenuMaxItems() {
		return menuMaxItems;
	}

	public static int getMenuVisibleItems() {
		return menuVisibleItems;
	}

	/**
	 * scrollOffset shifts every carousel icon left by that many pixels.
	 */
	public static int addScrollOffset(GameCanvas gameCanvas, int x) {
		return gameCanvas.scrollOffset += x;
	}

	/**
	 * Moves scrollPos toward targetPos; FIRE in the main menu waits until they match.
	 */
	public static int addScrollPos(GameCanvas gameCanvas, int x) {
		return gameCanvas.scrollPos += x;
	}

	public static int subtractScrollOffset(GameCanvas gameCanvas, int x) {
		return gameCanvas.scrollOffset -= x;
	}

	public static int setScrollOffset(GameCanvas gameCanvas, int x) {
		gameCanvas.scrollOffset = x;
		return x;
	}

	public static int addArrowOffset( GameCanvas gameCanvas, int delta )
	{
		return gameCanvas.arrowOffset += delta;
	}

	public static int getPendingOffset(GameCanvas gameCanvas) {
		return gameCanvas.pendingOffset;
	}

	/**
	 * selectionColor frames the cursor row in the options menu.
	 */
	public static int addSelectionColor(GameCanvas gameCanvas, int delta) {
		return gameCanvas.selectionColor += delta;
	}

	public static int getBorderColor(GameCanvas gameCanvas) {
		return gameCanvas.borderColor;
	}

	public static int getArrowOffset(GameCanvas gameCanvas) {
		return gameCanvas.arrowOffset;
	}

	public static int setBorderColor(GameCanvas gameCanvas, int color) {
		gameCanvas.borderColor = color;
		return color;
	}

	public static int getAnimBaseInterval() {
		return animBaseInterval;
	}

	public static int getStage(GameCanvas gameCanvas) {
		return gameCanvas.stage;
	}

	public static int getAnimOpeningSpeed() {
		return animOpeningSpeed;
	}

	public static int getAnimOpeningMinSpeed() {
		return animOpeningMinSpeed;
	}

	/**
	 * dialogOffset is the window half-height in pixels; at 0 drawDialogBackground draws only the
	 * backdrop.
	 */
	public static int addDialogOffset(GameCanvas gameCanvas, int delta) {
		return gameCanvas.dialogOffset += delta;
	}

	public static int setDialogOffset(GameCanvas gameCanvas, int offset) {
		gameCanvas.dialogOffset = offset;
		return offset;
	}

	public static int getAnimClosingSpeed() {
		return animClosingSpeed;
	}

	public static int subtractDialogOffset( GameCanvas gameCanvas, int delta )
	{
		return gameCanvas.dialogOffset -= delta;
	}

	public static int getPhase(GameCanvas gameCanvas) {
		return gameCanvas.phase;
	}

	/**
	 * currentColor fills the game panel while choice arrows are shown.
	 */
	public static int addCurrentColor(GameCanvas gameCanvas, int delta) {
		return gameCanvas.currentColor += delta;
	}

	public static int getSavedColor(GameCanvas gameCanvas) {
		return gameCanvas.savedColor;
	}

	public static int getCurrentColor(GameCanvas gameCanvas) {
		return gameCanvas.currentColor;
	}

	public static int setCurrentColor(GameCanvas gameCanvas, int color) {
		gameCanvas.currentColor = color;
		return color;
	}

	public static int setSavedColor(GameCanvas gameCanvas, int color) {
		gameCanvas.savedColor = color;
		return color;
	}

	/**
	 * scrollAmount moves the game choice arrows by one pixel per 100.
	 */
	public static int addScrollAmount(GameCanvas gameCanvas, int delta) {
		return gameCanvas.scrollAmount += delta;
	}

	public static int getInterval(GameCanvas gameCanvas) {
		return gameCanvas.interval;
	}

	public static int getScrollAmount(GameCanvas gameCanvas) {
		return gameCanvas.scrollAmount;
	}

	public static int setScrollAmount(GameCanvas gameCanvas, int amount) {
		gameCanvas.scrollAmount = amount;
		return amount;
	}

	public static int setInterval(GameCanvas gameCanvas, int value) {
		gameCanvas.interval = value;
		return value;
	}

	public static int getMaxInterval() {
		return maxInterval;
	}

	/**
	 * True only while the bar fast path in drawGameFrame is drawing.
	 */
	public static boolean isDrawingBars(GameCanvas gameCanvas) {
		return gameCanvas.drawingBars;
	}

	public static int getArcadeArrowMoveStep() {
		return arcadeArrowMoveStep;
	}

	public static int getArcadeArrowMoveSize() {
		return arcadeArrowMoveSize;
	}

	/**
	 * tempOffset is the moving aim value copied into the active bar on each paint while FIRE is
	 * awaited.
	 */
	public static int setTempOffset(GameCanvas gameCanvas, int offset) {
		gameCanvas.tempOffset = offset;
		return offset;
	}

	public static int getTempOffset(GameCanvas gameCanvas) {
		return gameCanvas.tempOffset;
	}

	public static int getArcadeArrowMoveSpeed() {
		return arcadeArrowMoveSpeed;
	}

}
