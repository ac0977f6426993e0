/*
 * A worker thread runs one game task, chosen by the task code given at construction, by changing
 * static and per-canvas state on GameCanvas and calling repaint to drive each animation frame. The
 * tasks are the startup load with a progress bar, screen transitions that close and then reopen
 * the dialog, a timed wait that wakes threads blocked on syncLock, music start and stop, and exit.
 * The static moveCount is shared by every instance, and each transition or exit increments it. A
 * running transition loop therefore stops as soon as a newer one bumps the counter. run catches
 * any exception, prints it and shows it as a message unless the screen state is 99.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Поток задачи игры:
 * 1 - заставка и загрузка, 4 - переход на экран arg, 6 - анимация игры, 8 - ожидание arg мс,
 * 9 - анимация настроек, 10 - включение музыки, 11 - выключение музыки, 99 - выход
 */
public final class AClosure
        extends Thread
{
    /** шагов пульсации рамки настроек в одну сторону */
    private static final int PULSE_STEPS = 8;

    /** номер последнего перехода между экранами */
    private static int moveCount = 0;

    /** сделано шагов пульсации рамки настроек */
    private static int pulseStep = 0;

    private GameCanvas canvas;

    /**
     * Task code matched in run; a code with no case makes the thread end without doing anything.
     */
    private int task;

    /**
     * Target screen for task 4, milliseconds for task 8; 0 when built with the two-argument
     * constructor.
     */
    private int arg;

    public AClosure(GameCanvas canvas, int task)
    {
        this(canvas, task, 0);
    }

    public AClosure(GameCanvas canvas, int task, int arg)
    {
        this.canvas = canvas;
        this.task = task;
        this.arg = arg;
    }

    public void run()
    {
        try
        {
            switch(task)
            {
                case 1:
                    load();
                    break;
                case 4:
                    moveTo();
                    break;
                case 6:
                    animateGame();
                    break;
                case 8:
                    // Clears taskBusy and calls notifyAll under the same syncLock monitor that
                    // waiting threads use, so the update is seen before they wake.
                    sleep(arg);
                    synchronized(canvas.syncLock)
                    {
                        GameCanvas.taskBusy = false;
                        canvas.syncLock.notifyAll();
                    }
                    break;
                case 9:
                    animateOptions();
                    break;
                case 10:
                    if(GameCanvas.musicPlayer == null)
                        canvas.loadMusic();
                    // The level is musicVolume times 10 on VolumeControl's 0 to 100 scale, so
                    // musicVolume 5 gives 50; the level is skipped if the player offers no such
                    // control.
                    VolumeControl volume = (VolumeControl)GameCanvas.musicPlayer.getControl("VolumeControl");
                    if(volume != null)
                        volume.setLevel(GameCanvas.musicVolume * 10);
                    GameCanvas.musicPlayer.start();
                    break;
                case 11:
                    if(GameCanvas.musicPlayer != null && GameCanvas.musicPlayer.getState() == Player.STARTED)
                        GameCanvas.musicPlayer.stop();
                    break;
                case 99:
                    // Incrementing the counter ends any transition loop still running, and input
                    // is blocked while the dialog closes before the MIDlet is destroyed.
                    moveCount++;
                    GameCanvas.inputBlocked = true;
                    closeDialog();
                    Main.currentMidlet.destroyApp(true);
                    break;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            // The message is suppressed once the screen state is 99, the state at which load also
            // stops early.
            if(GameCanvas.getScreenState() != 99)
                GameCanvas.showMessage(canvas, (new StringBuffer()).append("Error.\\").append(exception.getMessage()).toString());
        }
    }

    /**
     * Заставка, затем загрузка ресурсов с индикатором и мигающий текст ожидания клавиши
     */
    private void load()
            throws Exception
    {
        // The splash is set and painted first, before text, arrows and config load; the early
        // returns stop loading once the state becomes 99.
        GameCanvas.setSplashImage(canvas, loadImage("/splash.png"));
        canvas.repaint();
        canvas.textTable = canvas.loadTextTable();
        GameCanvas.setArrowImage(canvas, loadImage("/arrows.png"));
        canvas.loadConfig();
        if(GameCanvas.getScreenState() == 99)
            return;
        sleep(GameCanvas.getTimeoutMs());
        GameCanvas.setLoadedImage(canvas, loadImage("/title.png"));
        GameCanvas.setLoadingActive(canvas, true);
        showProgress(10);
        GameCanvas.setBarImage(canvas, loadImage("/bar.png"));
        showProgress(25);
        GameCanvas.setCarouselImage(canvas, loadImage("/icons.png"));
        showProgress(40);
        GameCanvas.setDialogBackground(canvas, loadImage("/dialog.png"));
        showProgress(55);
        canvas.loadScenario();
        if(GameCanvas.getScreenState() == 99)
            return;
        // The per-frame progress array is sized from the frames list, so it must come after
        // loadScenario.
        GameCanvas.setFrameProgress(canvas, new int[GameCanvas.getFrames(canvas).size()]);
        showProgress(70);
        GameCanvas.loadSettings();
        showProgress(85);
        canvas.loadMusic();
        if(GameCanvas.getScreenState() == 99)
            return;
        showProgress(100);
        // Toggles the logo text every baseDelay milliseconds, making it blink until the screen
        // state leaves 1.
        while(GameCanvas.getScreenState() == 1)
        {
            GameCanvas.showLogoText = !GameCanvas.showLogoText;
            canvas.repaint();
            sleep(GameCanvas.baseDelay);
        }
    }

    private Image loadImage(String name)
            throws IOException
    {
        try
        {
            return Image.createImage(name);
        }
        catch(IOException exception)
        {
            // Replaces the original message with one naming the resource, which is what run then
            // shows.
            throw new IOException((new StringBuffer()).append("Can't load ").append(name).toString());
        }
    }

    private void showProgress(int progress)
            throws InterruptedException
    {
        GameCanvas.setLoadProgress(canvas, progress);
        canvas.repaint();
        // Each step pauses one animation interval so the bar visibly advances.
        sleep(GameCanvas.getAnimBaseInterval());
    }

    /**
     * Сворачивание открытого окна
     */
    private void closeDialog()
            throws InterruptedException
    {
        // Shrinks the offset by the closing speed and repaints while the returned value stays
        // positive; the final reset to 0 removes any negative overshoot.
        while(GameCanvas.subtractDialogOffset(canvas, GameCanvas.getAnimClosingSpeed()) > 0)
        {
            canvas.repaint();
            sleep(GameCanvas.getAnimBaseInterval());
        }
        GameCanvas.setDialogOffset(canvas, 0);
        canvas.repaint();
    }

    /**
     * Переход на экран arg: окно сворачивается, затем разворачивается на новом экране,
     * пока экран открыт - стрелки качаются, лента иконок меню прокручивается к выбранному пункту
     */
    private void moveTo()
            throws InterruptedException
    {
        // Remembers this transition's number; both loops below stop when moveCount no longer
        // matches it.
        int move = ++moveCount;
        GameCanvas.inputBlocked = true;
        closeDialog();
        // The menu data is built before the screen state becomes 3 and is repainted.
        if(arg == 3)
            buildMenu();
        GameCanvas.setScreenState(arg);
        canvas.repaint();
        // Screens other than 3, 5, 6 and 89 keep height 0, so neither the opening loop nor the
        // arrow loop runs.
        int height = 0;
        if(arg == 3)
            height = GameCanvas.getMenuFieldHeight();
        else if(arg == 5)
            height = GameCanvas.helpHeight;
        else if(arg == 6)
            height = GameCanvas.getOptionsBlockHeight();
        else if(arg == 89)
            height = GameCanvas.getFinishHeight();
        GameCanvas.setMenuMode(canvas, 3);
        GameCanvas.inputBlocked = false;
        while(move == moveCount && GameCanvas.getDialogOffset(canvas) < height)
        {
            int offset = GameCanvas.getDialogOffset(canvas);
            // The step is a percentage of the remaining distance, but never less than the minimum
            // speed. With height 100, speed 20 and minimum 4, offset 0 gives 20, while offset 90
            // gives 2, raised to 4. The minimum keeps the loop from stalling when the percentage
            // rounds to 0.
            int step = Math.max(GameCanvas.getAnimOpeningMinSpeed(), (height - offset) * GameCanvas.getAnimOpeningSpeed() / 100);
            GameCanvas.setDialogOffset(canvas, Math.min(height, offset + step));
            canvas.repaint();
            sleep(GameCanvas.getAnimBaseInterval());
        }
        GameCanvas.setMenuMode(canvas, 0);
        while(height > 0 && move == moveCount && GameCanvas.getScreenState() == arg)
        {
            // addArrowOffset returns the new offset. The pending step flips sign at 0 and at the
            // move size, so the arrows swing back and forth between those bounds.
            int arrowOffset = GameCanvas.addArrowOffset(canvas, GameCanvas.getPendingOffset(canvas));
            if(arrowOffset <= 0)
                GameCanvas.setPendingOffset(canvas, GameCanvas.getMenuArrowMoveStep());
            else if(arrowOffset >= GameCanvas.getMenuArrowMoveSize())
                GameCanvas.setPendingOffset(canvas, -GameCanvas.getMenuArrowMoveStep());
            if(arg == 3)
                scrollMenu();
            canvas.repaint();
            sleep(GameCanvas.getAnimBaseInterval());
        }
    }

    /**
     * Тексты, идентификаторы и иконки пунктов текущего меню
     */
    private void buildMenu()
    {
        int[][] items = GameCanvas.getCurrentMenu(canvas);
        int[][] texts = new int[items.length][];
        int[][] subTexts = new int[items.length][];
        // The usable width is 176 minus, on each side, the inset, the swing size and half the
        // arrow width. For example, inset 4, swing 6 and a 16-pixel arrow give 176 - 2*(4+6+8) =
        // 140.
        int width = 176 - 2 * (GameCanvas.getArrowInset() + GameCanvas.getMenuArrowMoveSize() + GameCanvas.getArrowImage(canvas).getWidth() / 2);
        for(int i = 0; i < items.length; i++)
        {
            int[][] lines = GameCanvas.getTitleFont(canvas).wrapText(items[i], width, GameCanvas.getFontSpacingX(canvas), GameCanvas.getFontSpacingY(canvas));
            // The first wrapped line becomes the item text and the second, if any, its sub-text;
            // any further lines are dropped.
            texts[i] = lines[0];
            if(lines.length > 1)
                subTexts[i] = lines[1];
        }
        GameCanvas.setMenuTexts(canvas, texts);
        GameCanvas.setMenuSubTexts(canvas, subTexts);
        GameCanvas.setMenuIds(canvas, items);
        GameCanvas.setIconOffsets(canvas, GameCanvas.getCurrentMenuIds(canvas));
        // A pending selection places both the scroll and target positions on that item at once, so
        // no scrolling happens, and -1 marks it as used.
        if(GameCanvas.getPendingSelect(canvas) >= 0)
        {
            GameCanvas.setScrollPos(canvas, GameCanvas.getPendingSelect(canvas));
            GameCanvas.setTargetPos(canvas, GameCanvas.getPendingSelect(canvas));
            GameCanvas.setPendingSelect(canvas, -1);
        }
        GameCanvas.setScrollOffset(canvas, 0);
    }

    /**
     * Шаг прокрутки ленты иконок к выбранному пункту
     */
    private void scrollMenu()
    {
        int direction = GameCanvas.getTargetPos(canvas) - GameCanvas.getScrollPos(canvas);
        if(direction == 0)
            return;
        direction = direction > 0 ? 1 : -1;
        int width = GameCanvas.getIconsWidth() + GameCanvas.getSpacing(canvas);
        // Moves a quarter of the icon pitch per tick, at least 1; a pitch of 40 takes 4 ticks of
        // 10. At a full pitch the position moves one item and the offset resets.
        int offset = GameCanvas.addScrollOffset(canvas, direction * Math.max(1, width / 4));
        if(Math.abs(offset) >= width)
        {
            GameCanvas.addScrollPos(canvas, direction);
            GameCanvas.setScrollOffset(canvas, 0);
        }
    }

    /**
     * Анимация игры: пульсация панели и стрелок выбора, качание полос прицеливания аркады
     */
    private void animateGame()
            throws InterruptedException
    {
        int direction = 1;
        // Cleared on entry; the loop runs until another thread sets it.
        GameCanvas.transitionPending = false;
        while(!GameCanvas.transitionPending)
        {
            int stage = GameCanvas.getStage(canvas);
            // In stages 2 and 3, the aiming offset swings between -size and size, clamped. While
            // bars are being drawn, the offset is frozen but the arcade delay still applies.
            if(stage == 2 || stage == 3)
            {
                if(!GameCanvas.isDrawingBars(canvas))
                {
                    int size = GameCanvas.getArcadeArrowMoveSize();
                    int offset = GameCanvas.getTempOffset(canvas);
                    if(offset <= -size)
                        direction = 1;
                    else if(offset >= size)
                        direction = -1;
                    GameCanvas.setTempOffset(canvas, Math.max(-size, Math.min(size, offset + direction * GameCanvas.getArcadeArrowMoveStep())));
                    canvas.repaint();
                }
                sleep(GameCanvas.getArcadeArrowMoveSpeed());
                continue;
            }
            if(GameCanvas.getPhase(canvas) == 1)
            {
                int color = GameCanvas.getCurrentColor(canvas);
                // Flips the sign of the colour step at either bound, so the colour runs back and
                // forth between selectedColor and defaultPanelColor. The scroll amount does the
                // same between 0 and maxInterval.
                if(color >= GameCanvas.defaultPanelColor)
                    GameCanvas.setSavedColor(canvas, -Math.abs(GameCanvas.getSavedColor(canvas)));
                else if(color <= GameCanvas.selectedColor)
                    GameCanvas.setSavedColor(canvas, Math.abs(GameCanvas.getSavedColor(canvas)));
                GameCanvas.addCurrentColor(canvas, GameCanvas.getSavedColor(canvas));
                int amount = GameCanvas.getScrollAmount(canvas);
                if(amount <= 0)
                    GameCanvas.setInterval(canvas, Math.abs(GameCanvas.getInterval(canvas)));
                else if(amount >= GameCanvas.getMaxInterval())
                    GameCanvas.setInterval(canvas, -Math.abs(GameCanvas.getInterval(canvas)));
                GameCanvas.addScrollAmount(canvas, GameCanvas.getInterval(canvas));
                canvas.repaint();
            }
            // Phases other than 1 only wait.
            sleep(GameCanvas.getAnimBaseInterval());
        }
    }

    /**
     * Пульсация цвета рамки выбранного пункта, пока открыт экран настроек
     */
    private void animateOptions()
            throws InterruptedException
    {
        // Waits until the options screen opens, then pulses while it stays open.
        while(GameCanvas.getScreenState() != 6)
            sleep(GameCanvas.getAnimBaseInterval());
        while(GameCanvas.getScreenState() == 6)
        {
            GameCanvas.addSelectionColor(canvas, GameCanvas.getBorderColor(canvas));
            // The border step is negated every PULSE_STEPS ticks, so the colour rises for 8 ticks
            // and then falls for 8. The static counter keeps its phase across openings.
            if(++pulseStep % PULSE_STEPS == 0)
                GameCanvas.setBorderColor(canvas, -GameCanvas.getBorderColor(canvas));
            canvas.repaint();
            sleep(GameCanvas.getAnimBaseInterval());
        }
    }
}
