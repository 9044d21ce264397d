package com.norbetor.atc;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import com.norbetor.dig.GameBase;

public final class AtcGame extends GameBase {

    static int frameDelay;
    long nextTickTime;
    long sleepTime;
    int spawnInterval;
    int bonusInterval;
    long nextSpawnTime;
    long nextBonusTime;
    int baseSpeed;
    int killCount;
    int missCount;
    int resetCount;
    int level;
    int maxLevel;
    int speedLevel;
    int killTarget;
    boolean quickMode;
    boolean soundOn;
    boolean collided;
    boolean idle;
    int selected;
    AircraftPhase[] pieces;
    int scanIndex;
    int boardX;
    int boardTop;
    int lineWidth;
    int pieceSize;
    int laneLeft;
    int dropLine;
    int laneRight;
    int bottomLimit;
    int spawnX;
    int spawnY;
    long animTime;
    int animFrame;
    int screenWidth;
    boolean started;
    int tapCount;

    public AtcGame() {
        level = 1;
        maxLevel = 1;
        speedLevel = 10;
        soundOn = true;
    }

    int readFrameDelay() {
        String s = getAppProperty("atc-frame");
        int i = 300;
        if(s != null && s.length() > 0)
            i = Integer.parseInt(s);
        return i;
    }

    public void setDifficulty(int i)
    {
        baseSpeed = 900 + i * 8;
        spawnInterval = 44000 - i * 380;
        bonusInterval = 70000 - i * 450;
        if(spawnInterval < 6000)
            spawnInterval = 6000;
        if(bonusInterval < 25000)
            bonusInterval = 25000;
    }

    public void startLevel(int i)
    {
        if(i == 1)
            killTarget = 3;
        if(i == 2)
            killTarget = 5;
        if(i == 3)
            killTarget = 10;
        if(i > 3 && i <= 10)
            killTarget = 20;
        if(i > 10 && i <= 20)
            killTarget = 25;
        if(i > 20 && i <= 30)
            killTarget = 30;
        if(i > 30)
            killTarget = 40;
        if(i >= 100)
            killTarget = 100;
        setDifficulty(i);
        resetPieces();
        selected = -1;
        frameDelay = readFrameDelay();
        nextTickTime = 0L;
        nextSpawnTime = 0L;
        nextBonusTime = System.currentTimeMillis() + (long)bonusInterval;
        killCount = 0;
        missCount = 0;
        resetCount = 0;
        animTime = 0L;
        collided = false;
        idle = true;
        quickMode = false;
    }

    public void startQuickMode(int i) {
        startLevel(i);
        setDifficulty(i);
        killTarget = 1000;
        quickMode = true;
    }

    public void resetTaps() {
        tapCount = 0;
    }

    public void resetPieces() {
        for(int i = 0; i < 14; i++)
            pieces[i].setEnabled(false);

    }

    public void createPieces() {
        pieces = new AircraftPhase[14];
        for(int i = 0; i < 14; i++)
        {
            pieces[i] = new AircraftPhase();
            pieces[i].setEnabled(false);
        }
    }

    public int allocPiece() {
        for(int i = 0; i < 14; i++)
            if(!pieces[i].isEnabled())
            {
                pieces[i].reset();
                return i;
            }

        return -1;
    }

    public AircraftPhase pieceAt(int i) {
        if(i < 0 || i >= 14)
            return null;
        if(pieces[i].isEnabled())
            return pieces[i];
        else
            return null;
    }

    public int lastActiveIndex() {
        scanIndex = 14;
        return scanIndex = previousActiveIndex();
    }

    public int previousActiveIndex() {
        if(scanIndex > 0)
        {
            for(int i = scanIndex - 1; i >= 0; i--)
                if(pieces[i].isEnabled())
                {
                    scanIndex = i;
                    return i;
                }

        }
        scanIndex = -1;
        return scanIndex;
    }

    public void clearSelection() {
        selected = -1;
    }

    public void selectNext() {
        for(int i = selected + 1; i < 14; i++)
            if(pieces[i].isEnabled() && pieces[i].getPhase() == 0)
            {
                selected = i;
                return;
            }

        for(int j = 0; j < selected; j++)
            if(pieces[j].isEnabled() && pieces[j].getPhase() == 0)
            {
                selected = j;
                return;
            }

    }

    public void selectPrevious() {
        for(int i = selected - 1; i >= 0; i--)
            if(pieces[i].isEnabled() && pieces[i].getPhase() == 0)
            {
                selected = i;
                return;
            }

        for(int j = 13; j > selected; j--)
            if(pieces[j].isEnabled() && pieces[j].getPhase() == 0)
            {
                selected = j;
                return;
            }

    }

    public int selectedIndex() {
        return selected;
    }

    public AircraftPhase selectedPiece() {
        return pieceAt(selectedIndex());
    }

    public void spawnPiece()
    {
        int type = randomInt(8);
        int startX = 0;
        int startY = 0;
        int facing = 0;
        int level = 16 + randomInt(5);
        int cellW = Display2.fixedWidth() / 4;
        int cellH = Display2.toFixed(getScreenHeight()) / 4;
        
        // an exit on the entry edge is replaced by the runway (20)
        switch(type)
        {
            case 0: // TOP LEFT
                startX = cellW;
                startY = 0;
                facing = 180;
                if (level == 16) level = 20;
                break;
            case 1: // TOP RIGHT
                startX = cellW * 3;
                startY = 0;
                facing = 180;
                if (level == 16) level = 20;
                break;
            case 2: // RIGHT TOP
                startX = Display2.fixedWidth();
                startY = cellH;
                facing = 270;
                if (level == 17) level = 20;
                break;
            case 3: // RIGHT BOTTOM
                startX = Display2.fixedWidth();
                startY = cellH * 3;
                facing = 270;
                if (level == 17) level = 20;
                break;
            case 4: // BOTTOM RIGHT
                startX = cellW * 3;
                startY = Display2.toFixed(getScreenHeight());
                facing = 0;
                if (level == 18) level = 20;
                break;
            case 5: // BOTTOM LEFT
                startX = cellW;
                startY = Display2.toFixed(getScreenHeight());
                facing = 0;
                if (level == 18) level = 20;
                break;
            case 6: // LEFT BOTTOM
                startX = 0;
                startY = cellH * 3;
                facing = 90;
                if (level == 19) level = 20;
                break;
            case 7: // LEFT TOP
                startX = 0;
                startY = cellH;
                facing = 90;
                if (level == 19) level = 20;
                break;
        
        }
        
        int slot = allocPiece();
        if(slot != -1)
        {
            AircraftPhase ac = pieceAt(slot);
            ac.setX((long)startX);
            ac.setY((long)startY);
            ac.setHeading(facing);
            ac.setLevel(level);
            launchPiece(ac);
        }
    }

    public void spawnBonus()
    {
        int type = 0;
        int radial = 0;
        int level = 0;
        type = Display2.toFixed(spawnX + 2);
        radial = Display2.toFixed(spawnY + 1);
        int ring = 90;
        int slot = allocPiece();
        if(slot != -1)
        {
            AircraftPhase ac = pieceAt(slot);
            ac.setX((long)type);
            ac.setY((long)radial);
            ac.setHeading(ring);
            ac.setLevel(16 + randomInt(5));
            if(ac.getLevel() == 20)
                ac.setLevel(17);
            ac.startHolding();
        }
    }

    public static int getFrameFactor()
    {
        return frameDelay / 100;
    }

    int getFallSpeed()
    {
        return baseSpeed * getFrameFactor();
    }

    void playSound(int i)
    {
        if(soundOn)
        {
            if(i == 0)
            {
                if(isValidChoice(4))
                    playMidi(-1, 0);
                else
                if(isValidChoice(3) && (getState() == 100 || getState() == 133))
                    playMidi(1, 0);
            }
            if(i == 1)
                playMidi(1, 1);
            if(i == 2)
                playMidi(1, 2);
        }
    }

    protected boolean tick()
    {
        if(started && (getState() == 105 || getState() == 148))
        {
            if(nextTickTime < System.currentTimeMillis())
            {
                nextTickTime = System.currentTimeMillis() + (long)frameDelay;
                int i = lastActiveIndex();
                while(i != -1) 
                {
                    AircraftPhase ac = pieceAt(i);
                    ac.update();
                    ac.setPaused(false);
                    switch(ac.getPhase())
                    {
                        case 0: // '\0'
                            getItemCount(ac);
                            break;

                        case 1: // '\001'
                            collectType1(ac);
                            break;

                        case 3: // '\003'
                            collectType3(ac);
                            break;

                        case 6: // '\006'
                            getCanvas(ac);
                            break;
                    }
                    i = previousActiveIndex();
                }
                resolveCollisions();
                if(!isBlinkOn() )
                    idle = false;
                if(collided && !idle)
                {
                    playSound(2);
                    idle = true;
                }
                if(getState() == 105)
                {
                    if(nextSpawnTime < System.currentTimeMillis())
                    {
                        nextSpawnTime = System.currentTimeMillis() + (long)spawnInterval;
                        spawnPiece();
                    }
                    if(nextBonusTime < System.currentTimeMillis())
                    {
                        nextBonusTime = System.currentTimeMillis() + (long)bonusInterval;
                        spawnBonus();
                        return true;
                    }
                }
                return true;
            }
            try
            {
                sleepTime = nextTickTime - System.currentTimeMillis();
                Thread.sleep(sleepTime);
            }
            catch(Exception exception) { }
        }
        return true;
    }

    private void getCanvas(AircraftPhase ac)
    {
        launchPiece(ac);
    }

    private void collectType1(AircraftPhase ac)
    {
        if(ac.getElapsedInPhase() > 5000L)
            getItemValues(ac);
    }

    private void collectType3(AircraftPhase ac)
    {
        if(ac.getElapsedInPhase() > 5000L)
            isActive(ac);
    }

    private void getItemCount(AircraftPhase ac)
    {
        if(ac.getLevel() == 20 && ac.getHeading() == 0)
        {
            if(ac.getScreenX() >= laneLeft && ac.getScreenX() <= laneRight && ac.getScreenY() >= dropLine && ac.getScreenY() <= bottomLimit)
                getGameThread(ac);
        }
        for(int i = 0; i < 4; i++)
            if(ac.getLevel() == 16 + i && centerXOf(ac, 16 + i))
                ac.startExit();
    }

    private void resolveCollisions()
    {
        collided = false;
        int r = Display2.toFixed(getImageWidth(0, 0));
        int i = lastActiveIndex();
        for(AircraftPhase ac = null; i != -1; i = previousActiveIndex())
        {
            ac = pieceAt(i);
            for(int j = 0; j < 14; j++)
            {
                AircraftPhase ac2 = pieceAt(j);
                if(ac2 != null && i != j && !ac2.isPaused() && ac.getCountdown() == ac2.getCountdown() && ac2.getCountdown() != 1 && ac.getPhase() != 5)
                {
                    long ac2left = ac2.getX() - (long)r;
                    long ac2right = ac2.getX() + (long)r;
                    long ac2top = ac2.getY() - (long)r;
                    long ac2bot = ac2.getY() + (long)r;
                    if(ac.getX() > ac2left && ac.getX() < ac2right && ac.getY() > ac2top && ac.getY() < ac2bot)
                    {
                        collided = true;
                        ac.setPaused(true);
                        ac2.setPaused(true);
                        long dx = ac.getX() - ac2.getX();
                        long dy = ac.getY() - ac2.getY();
                        long limit = Display2.toFixed(4);
                        if(dx > -limit && dx < limit && dy > -limit && dy < limit)
                            onCollision(ac, ac2);
                    }
                }
            }

            // outside the field after the entry grace period
            if((ac.getX() <= 0L || ac.getX() >= (long)Display2.fixedWidth() || ac.getY() <= 0L || ac.getY() >= (long)Display2.toFixed(getScreenHeight())) && ac.getElapsedInPhase() > 5000L)
            {
                collided = true;
                ac.setPaused(true);
                int l = Display2.toFixed(2);
                if(ac.getX() <= (long)(-l) || ac.getX() >= (long)(l + Display2.fixedWidth()) || ac.getY() <= (long)(-l) || ac.getY() >= (long)(l + Display2.toFixed(getScreenHeight())))
                    onPieceMissed(ac);
            }
        }
    }

    private boolean centerXOf(AircraftPhase ac, int mark)
    {
        int rx = 0;
        int ry = 0;
        boolean flag = false;
        switch(mark)
        {
            case 16: // '\020'
                rx = (getScreenWidth2() >> 1) - (getImageWidth(16, 0) >> 1);
                ry = 0;
                if(ac.getScreenX() >= rx && ac.getScreenX() <= rx + getImageWidth(16, 0) && ac.getScreenY() >= ry && ac.getScreenY() <= ry + getImageHeight(16, 0))
                    flag = true;
                break;

            case 17: // '\021'
                rx = getScreenWidth2() - getImageWidth(17, 0);
                ry = (getScreenHeight() >> 1) - (getImageHeight(17, 0) >> 1);
                if(ac.getScreenX() >= rx && ac.getScreenX() <= rx + getImageWidth(17, 0) && ac.getScreenY() >= ry && ac.getScreenY() <= ry + getImageHeight(17, 0))
                    flag = true;
                break;

            case 18: // '\022'
                rx = (getScreenWidth2() >> 1) - (getImageWidth(18, 0) >> 1);
                ry = getScreenHeight() - getImageHeight(18, 0);
                if(ac.getScreenX() >= rx && ac.getScreenX() <= rx + getImageWidth(18, 0) && ac.getScreenY() >= ry && ac.getScreenY() <= ry + getImageHeight(18, 0))
                    flag = true;
                break;

            case 19: // '\023'
                rx = 0;
                ry = (getScreenHeight() >> 1) - (getImageHeight(19, 0) >> 1);
                if(ac.getScreenX() >= rx && ac.getScreenX() <= rx + getImageWidth(19, 0) && ac.getScreenY() >= ry && ac.getScreenY() <= ry + getImageHeight(19, 0))
                    flag = true;
                break;
        }
        return flag;
    }

    private void notifyTouch(int i, int j)
    {
        if(isBlinkOn()  )
            drawImage(29, i, j);
    }

    protected void render()
    {
        if(isLoading())
        {
            setColor(0, 0, 0);
            fillRect(0, 0, getScreenWidth(), getScreenHeight());
            drawLoadingImage();
        } else
        {
            switch(getState())
            {
                case 100: // 'd'
                    drawImageFromSet(0, 0, 0, 1);
                    break;

                case 101: // 'e'
                    drawImageFromSet(0, 0, 0, 1);
                    setColor(0, 255, 0);
                    drawText(new StringBuffer("").append(level).toString(), 51, 29);
                    drawText(new StringBuffer("").append(killTarget).toString(), 51, 68);
                    setColor(52, 94, 75);
                    fillRect(49 + (level >> 1), 44, 49 - (level >> 1), 10);
                    if(maxLevel > 1)
                        notifyTouch(80, 30);
                    break;

                case 105: // 'i'
                    paintPlay();
                    break;

                case 111: // 'o'
                    drawImageFromSet(0, 0, 0, 1);
                    break;

                case 122: // 'z'
                    drawImageFromSet(0, 0, 0, 1);
                    break;

                case 133: // '\205'
                    drawImageFromSet(0, 0, 0, 1);
                    break;

                case 148: // '\224'
                    setColor(0, 0, 0);
                    fillRect(0, 0, getScreenWidth(), getScreenHeight());
                    drawImage(22 + tapCount, 2, 8);
                    break;

                case 149: // '\225'
                    drawImageFromSet(0, 0, 0, 1);
                    setColor(0, 255, 0);
                    drawText("-", 51, 29);
                    drawText(new StringBuffer("").append(killTarget).toString(), 51, 68);
                    setColor(52, 94, 75);
                    fillRect(49 + (speedLevel >> 1), 44, 49 - (speedLevel >> 1), 10);
                    notifyTouch(80, 45);
                    break;

                case 151: // '\227'
                    drawImage(21, 0, 0);
                    break;
            }
        }
    }

    protected void paintPlay()
    {
        drawImageFromSet(0, 0, 0, 1);
        setColor(196, 196, 196);
        fillRect(boardX, boardTop, lineWidth, pieceSize);
        fillRect(spawnX, spawnY, pieceSize, lineWidth);
        if(animTime < System.currentTimeMillis())
        {
            animTime = System.currentTimeMillis() + 600L;
            animFrame++;
            if(animFrame >= 3)
                animFrame = 0;
        }
        if(animFrame == 0)
        {
            setColor(255, 255, 255);
            drawLine(laneLeft, dropLine, laneLeft, dropLine);
            drawLine(laneLeft + lineWidth, dropLine, laneLeft + lineWidth, dropLine);
        }
        if(animFrame == 1)
        {
            setColor(255, 190, 50);
            drawLine(laneLeft, dropLine - (dropLine - (boardTop + pieceSize) >> 1), laneLeft, dropLine - (dropLine - (boardTop + pieceSize) >> 1));
            drawLine(laneLeft + lineWidth, dropLine - (dropLine - (boardTop + pieceSize) >> 1), laneLeft + lineWidth, dropLine - (dropLine - (boardTop + pieceSize) >> 1));
        }
        if(animFrame == 2)
        {
            setColor(255, 255, 255);
            drawLine(boardX - 1, boardTop + pieceSize, boardX - 1, boardTop + pieceSize);
            drawLine((boardX + lineWidth) - 1, boardTop + pieceSize, (boardX + lineWidth) - 1, boardTop + pieceSize);
        }
        // shadows first, offset by the plane's altitude
        for(int i = lastActiveIndex(); i != -1; i = previousActiveIndex())
        {
            AircraftPhase ac = pieceAt(i);
            if(ac.getElapsedInPhase() < 5000L && isBlinkOn() 
                  && (ac.getPhase() == 1 || ac.getPhase() == 0 || ac.getPhase() == 2 || ac.getPhase() == 3 || ac.getPhase() == 4) || ac.getElapsedInPhase() > 5000L
                  || ac.getPhase() == 5)
                drawImage(ac.getHeading() / 45 + 8, (ac.getScreenX() - (getImageWidth(0, 0) >> 1)) + ac.getCountdown(), (ac.getScreenY() - (getImageHeight(0, 0) >> 1)) + ac.getCountdown());
        }

        AircraftPhase ac2 = pieceAt(selectedIndex());
        int pad_ = getImageWidth(16, 0);
        int od8x = 8;
        int ps8x = (pad_ - od8x) >> 1;
        drawImage(16, (getScreenWidth2() >> 1) - (getImageWidth(16, 0) >> 1), 0 - ps8x);
        drawImage(17, getScreenWidth2() - getImageWidth(17, 0) + ps8x, (getScreenHeight() >> 1) - (getImageHeight(17, 0) >> 1));
        drawImage(18, (getScreenWidth2() >> 1) - (getImageWidth(18, 0) >> 1), getScreenHeight() - getImageHeight(18, 0) + ps8x);
        drawImage(19, 0 - ps8x, (getScreenHeight() >> 1) - (getImageHeight(19, 0) >> 1));
        drawImage(20, boardX - 1 - getImageWidth(20, 0), boardTop + (pieceSize - getImageHeight(20, 0)));
        for(int i = lastActiveIndex(); i != -1; i = previousActiveIndex())
        {
            AircraftPhase ac = pieceAt(i);
            if(ac.getElapsedInPhase() < 5000L && isBlinkOn()  
                   && (ac.getPhase() == 1 || ac.getPhase() == 0 || ac.getPhase() == 2 || ac.getPhase() == 3 || ac.getPhase() == 4) || ac.getElapsedInPhase() > 5000L
                   || ac.getPhase() == 5)
            {
                drawImage(ac.getHeading() / 45, ac.getScreenX() - (getImageWidth(0, 0) >> 1), ac.getScreenY() - (getImageHeight(0, 0) >> 1));
                if(ac.isPaused() && isBlinkOn() )
                {
                    int pad = getImageWidth(ac.getHeading() / 45, 0);
                    int x = ac.getScreenX() - (getImageWidth(0, 0) >> 1);
                    int y = ac.getScreenY() - (getImageHeight(0, 0) >> 1);
                    setColor(255, 255, 0);
                    drawRect(x, y, pad, pad);
                }
            }
        }

        ac2 = pieceAt(selectedIndex());
        if(ac2 != null)
        {
            int fx = ac2.getScreenX();
            int fy = ac2.getScreenY();
            int fw = getImageWidth(ac2.getHeading() / 45, 0);
            int tx = fx - (getImageWidth(0, 0) >> 1);
            int ty = fy - (getImageHeight(0, 0) >> 1);
            if(!ac2.isPaused() || !isBlinkOn() )
            {
                setColor(10, 255, 10);
                drawRect(tx, ty, fw, fw);
            }
            if(fx < getScreenWidth() >> 1)
                fx = (tx + fw) - (getImageWidth(ac2.getLevel(), 0) - 8);
            else
                fx = (tx - getImageWidth(ac2.getLevel(), 0)) + (getImageWidth(ac2.getLevel(), 0) - 8);
            if(fy < getScreenHeight() >> 1)
                fy = (ty + fw) - (getImageHeight(ac2.getLevel(), 0) - 8);
            else
                fy = (ty - getImageHeight(ac2.getLevel(), 0)) + (getImageHeight(ac2.getLevel(), 0) - 8);
            drawImage(ac2.getLevel(), fx, fy);
        }
        if(getScreenWidth2() < getScreenWidth())
        {
            setColor(0, 0, 0);
            fillRect(getScreenWidth2(), 0, getScreenWidth() - getScreenWidth2(), getScreenHeight());
        }
        if(getScreenWidth2() < getScreenHeight())
        {
            setColor(0, 0, 0);
            fillRect(0, getScreenWidth2(), getScreenWidth(), getScreenHeight() - getScreenWidth2());
        }
        setColor(0, 255, 0);
        drawText((new StringBuffer(String.valueOf(killCount))).append("/").append(killTarget).toString(), 1, getScreenHeight() - 10);
    }

    private int getScreenWidth2()
    {
        return screenWidth;
    }

    protected void onStart()
    {
        System.out.println("onStart");
        screenWidth = getScreenWidth();
        Display2.setScreenWidth(screenWidth);
        allocatePlayers(3);
        loadMidi("/music", 0);
        loadMidi("/new", 1);
        loadMidi("/warning", 2);
        createPieces();
        this.boardX = Display2.fromFixed(Display2.fixedWidth() / 3);
        boardTop = this.boardX / 2;
        lineWidth = 3;
        pieceSize = Display2.fromFixed(Display2.fixedWidth() / 5);
        spawnX = this.boardX + (lineWidth << 1);
        spawnY = boardTop + lineWidth;
        laneLeft = this.boardX - 1;
        laneRight = this.boardX + lineWidth + 1;
        dropLine = boardTop + pieceSize + (pieceSize >> 1);
        bottomLimit = boardTop + pieceSize * 2;
        try
        {
            loadRecord(1);
        }
        catch(Exception exception)
        {
            level = 1;
            maxLevel = 1;
        }
        playSound(0);
        setState(100);
    }

    protected void onHide()
    {
        if(getState() != 105)
            try
            {
                saveRecord(1);
            }
            catch(Exception exception) { }
        else
            setState(151);
    }

    protected void onShow()
    {
        if(getState() == 151)
        {
            nextSpawnTime = System.currentTimeMillis() + (long)spawnInterval;
            nextBonusTime = System.currentTimeMillis() + (long)bonusInterval;
        }
    }

    protected void onQuit()
    {
        try
        {
            saveRecord(1);
        }
        catch(Exception exception) { }
    }

    protected void onKey(int i, int j)
    {
        if(i == eventReleased)
        {
            if(j == keyBack && getState() == 105)
                setState(151);
            if(getState() == 148 && (j == keyFire || j == key6))
            {
                tapCount++;
                if(tapCount >= 7)
                    setState(100);
            }
            if(j == keyBack)
            {
                if(getState() == 105)
                    setState(100);
                if(getState() == 148)
                    setState(100);
            }
            if(j == keyStar)
            {
                soundOn = !soundOn;
                if(soundOn)
                {
                    if(getState() != 105)
                        playSound(0);
                } else
                {
                    stopMidi(0);
                }
            }
        }
        if(i == eventPressed)
        {
            AircraftPhase ac;
            if(getState() == 105)
            {
                ac = pieceAt(selected);
                if(ac != null)
                {
                    if(j == key4 || j == keyMenu || j == key1)
                        ac.turn(-45);
                    if(j == key6 || j == keyClear || j == keyFire)
                        ac.turn(45);
                }
                if(j == keyUp || j == key2)
                    selectPrevious();
                if(j == keyDown || j == key8)
                    selectNext();
            }
            if(getState() == 101 && (j == keyMenu || j == keyClear))
            {
                if(j == keyMenu)
                    level = --level;
                if(j == keyClear)
                    level = ++level;
                if(level <= 0)
                    level = 1;
                if(level > maxLevel)
                    level = maxLevel;
                startLevel(level);
            }
            if(getState() == 149 && (j == keyMenu || j == keyClear))
            {
                if(j == keyMenu)
                    speedLevel = speedLevel - 2;
                if(j == keyClear)
                    speedLevel = speedLevel + 2;
                if(speedLevel <= 0)
                    speedLevel = 1;
                if(speedLevel > 100)
                    speedLevel = 100;
                startQuickMode(speedLevel);
            }
        }
    }

    protected boolean canSelectItem(int i, int j)
    {
        if(getState() == 151)
        {
            nextSpawnTime = System.currentTimeMillis() + (long)spawnInterval;
            nextBonusTime = System.currentTimeMillis() + (long)bonusInterval;
        }
        return true;
    }

    protected void drawItem(int i, int j, int k, int l, int i1, int j1)
    {
        if(isLoading() || getCursor() != i)
            return;
        setColor(0, 255, 0);
        drawRect(1, l, 48, j1);
        if(isBlinkOn() )
        {
            setColor(255, 255, 255);
            drawLine(4, l + 4, 4, l + 8);
            drawLine(5, l + 5, 5, l + 7);
            drawLine(6, l + 6, 6, l + 6);
        }
    }

    protected void onStateChanged(int i)
    {
        switch(i)
        {
            case 100: // 'd'
                loadImages("/", 1, 100, 1);
                setItems(4, 1, 0, getScreenWidth(), 12, -1);
                setItem(0, 101, -1);
                setItem(1, 149, -1);
                setItem(2, 148, -1);
                setItem(3, 150, -1);
                playSound(0);
                break;

            case 101: // 'e'
                if(!started)
                {
                    setLoading(true);
                    loadImagesInBackground("/", 30, 0, 0);
                }
                loadImages("/", 1, 101, 1);
                setItems(2, 1, 0, getScreenWidth(), 12, -1);
                setItem(0, 105, -1);
                setItem(1, 100, -1);
                startLevel(level);
                playSound(0);
                break;

            case 105: // 'i'
                if(!started)
                {
                    setLoading(true);
                    loadImagesInBackground("/", 30, 0, 0);
                }
                loadImages("/", 1, 105, 1);
                stopMidi(0);
                break;

            case 111: // 'o'
                loadImages("/", 1, 111, 1);
                setItems(2, 1, 0, getScreenWidth(), 12, -1);
                setItem(0, 101, -1);
                setItem(1, 100, -1);
                playSound(0);
                break;

            case 122: // 'z'
                loadImages("/", 1, 122, 1);
                setItems(2, 1, 0, getScreenWidth(), 12, -1);
                setItem(0, 101, -1);
                setItem(1, 100, -1);
                playSound(0);
                break;

            case 133: // '\205'
                loadImages("/", 1, 133, 1);
                setItems(2, 1, 0, getScreenWidth(), 12, -1);
                setItem(0, 101, -1);
                setItem(1, 100, -1);
                playSound(0);
                break;

            case 148: // '\224'
                resetTaps();
                if(!started)
                {
                    setLoading(true);
                    loadImagesInBackground("/", 30, 0, 0);
                }
                loadImages("/", 1, 105, 1);
                playSound(0);
                break;

            case 149: // '\225'
                if(!started)
                {
                    setLoading(true);
                    loadImagesInBackground("/", 30, 0, 0);
                }
                loadImages("/", 1, 101, 1);
                setItems(2, 1, 0, getScreenWidth(), 12, -1);
                setItem(0, 105, -1);
                setItem(1, 100, -1);
                startQuickMode(speedLevel);
                playSound(0);
                break;

            case 150: // '\226'
                try
                {
                    saveRecord(1);
                }
                catch(Exception exception) { }
                stopMidi(0);
                quit();
                break;

            case 151: // '\227'
                setItems(2, 1, 0, getScreenWidth(), 12, -1);
                setItem(0, 105, -1);
                setItem(1, 100, -1);
                break;
        }
    }

    protected void serialize(DataInputStream datainputstream, DataOutputStream dataoutputstream)
            throws Exception
    {
        if(datainputstream != null)
        {
            level = datainputstream.readInt();
            maxLevel = datainputstream.readInt();
        }
        if(dataoutputstream != null)
        {
            dataoutputstream.writeInt(level);
            dataoutputstream.writeInt(maxLevel);
        }
    }

    protected void onImagesReleased(int i, int j)
    {
        started = true;
        setLoading(false);
    }

    void showEndScreen()
    {
        setState(122);
    }

    void showLostScreen()
    {
        setState(111);
    }

    void nextLevel()
    {
        level++;
        if(level > maxLevel)
            maxLevel = level;
        setState(133);
    }

    void getGameThread(AircraftPhase ac)
    {
        ac.startDescent();
        AircraftPhase selected = selectedPiece();
        if(selected != null && selected == ac)
            clearSelection();
    }

    void launchPiece(AircraftPhase ac)
    {
        if(!collided)
            playSound(1);
        ac.startIdle();
        ac.setDelay(getFallSpeed());
    }

    void getItemValues(AircraftPhase ac)
    {
        launchThread(ac);
    }

    void isActive(AircraftPhase ac)
    {
        launchThread(ac);
    }

    void launchThread(AircraftPhase ac)
    {
        killCount++;
        ac.setEnabled(false);
        if(killCount >= killTarget)
            nextLevel();
    }

    void onPieceMissed(AircraftPhase ac)
    {
        AircraftPhase selected = selectedPiece();
        if(selected != null && selected == ac)
            clearSelection();
        missCount++;
        ac.setEnabled(false);
        if(!quickMode)
            showLostScreen();
    }

    void onCollision(AircraftPhase ac, AircraftPhase ac2)
    {
        AircraftPhase selected = selectedPiece();
        if(selected != null)
        {
            if(selected == ac)
                clearSelection();
            if(selected == ac2)
                clearSelection();
        }
        missCount += 2;
        ac.setEnabled(false);
        ac2.setEnabled(false);
        if(!quickMode)
            showEndScreen();
    }

    
}
