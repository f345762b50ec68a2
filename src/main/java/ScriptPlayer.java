/*
 * Interprets compact binary UI scripts and draws them. Each script is a byte array of commands,
 * and each command is a 7-byte header (opcode, unsigned 16-bit id, signed 16-bit x and y) followed
 * by an opcode-specific payload. readHeader and readCommand decode one command into the shared
 * static fields, and writeCommand encodes those fields back into the same bytes, so every setter
 * seeks a command, changes one field and writes it back. drawScriptFull walks a script and renders
 * each command, recursing into nested scripts and into a scrolling list of item scripts. Animated
 * sprites take slots in a pool of 60 Animators keyed by script and command, and dirty rectangles
 * with per-script loop markers decide which commands go to an optional back buffer.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All state is static and shared by every caller, and each seek overwrites the decoded fields, so
 * read the values you need before the next seek or write.
 */
public class ScriptPlayer extends MathUtil {
    // Payload length of each opcode after the header, used to skip commands.
    private static final int PAYLOAD_SIZES[] = new int[20];

    /**
     * Flat list of x, y, width and height quadruples stored as shorts. A -1 in a width slot ends
     * the list, so clipRects[2] == -1 means there are no dirty rectangles.
     */
    private static short[] clipRects;
    /**
     * Index of the next free quadruple in clipRects, always a multiple of 4.
     */
    private static int clipCount;
    /**
     * When false, setAnimSpeed gives every matching animator speed 30 instead of the requested
     * speed.
     */
    private static boolean animating = true;
    private static Font sprites[];
    private static Font fonts[];
    /**
     * Raw bytes of each script by index. An entry stays null until load or loadSprites reads it
     * and goes back to null after unloadScript.
     */
    private static byte scripts[][];
    /**
     * Byte offset of each command's header inside its script, built by parseScript and used by
     * seekCommand and writeCommand to jump straight to a command.
     */
    private static short scriptOffsets[][];
    /**
     * Low byte of each command's header id, built by parseScript. hasTransition searches it to
     * resolve a jumpTarget.
     */
    private static byte commandIds[][];
    private static int commandCounts[];
    /**
     * Script currently selected by loadScript. Every read and write helper works on this array at
     * readPos.
     */
    private static byte scriptBytes[];
    private static int scriptIndex;
    /**
     * Shared byte cursor for both reading and writing. seekCommand and writeCommand put it back to
     * its earlier value when they finish.
     */
    static int readPos;
    static int opcode;
    private static int commandIndex;
    /**
     * Unsigned 16-bit id from the command header. parseScript keeps only its low byte in
     * commandIds.
     */
    private static int argument;
    static boolean enabled;
    static boolean visible;
    static boolean mirrored;
    /**
     * Opcode 10 options: clip at the drawn position (with the caller's offset) instead of the
     * stored position, and keep the new clip instead of only intersecting it.
     */
    private static boolean clipAtDrawPosition;
    private static boolean replaceClip;
    static int posX;
    static int posY;
    static int width;
    static int height;
    private static int arcStart;
    private static int arcEnd;
    /**
     * For opcode 8 the six box fields hold the three vertices of a triangle. For opcodes 9 and 16,
     * boxX/boxY and boxWidth/boxHeight are the two endpoints of a line, all relative to the script
     * origin.
     */
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxX2;
    private static int boxY2;
    static int spriteId;
    static int frameIndex;
    private static int transform;
    static int animId;
    private static int phase;
    private static int alpha;
    private static int blendFlags;
    private static int alignFlags;
    private static int textId;
    private static int extraA;
    private static int maxWidth;
    private static int lineStart;
    private static int lineCount;
    private static int lineSpacing;
    private static int wrapMode;
    /**
     * With alternateFrame set, opcode 12/17 draws frameIndex+1 when reversed is set, frameIndex+2
     * when extraFrame is set, and otherwise frameIndex itself.
     */
    private static boolean alternateFrame;
    static boolean reversed;
    private static boolean extraFrame;
    private static boolean useSecondary;
    /**
     * useSecondary chooses paletteB over paletteA when a text or sprite command sets its palette.
     */
    private static int paletteA;
    private static int paletteB;
    private static int color;
    private static int color2;
    private static int color3;
    /**
     * Number of solid-colour lines in the middle of an opcode 16 band. The remaining lines on each
     * side get the shaded edge colours.
     */
    private static int gradientPad;
    private static boolean dashed;
    private static boolean wrapText;
    /**
     * Decoded as 16 when the flag byte is non-zero and 4 when it is zero. writeCommand writes 0
     * only when the value is 4.
     */
    private static int cornerSize;
    private static int alphaLevel;
    /**
     * Script index that opcode 7 draws in place. -1 draws nothing.
     */
    private static int nestedScript;
    /**
     * Header id of a linked command, or -1. readCommand sets it to -1 before decoding, so only
     * opcodes 12 and 17 can carry a link.
     */
    private static int jumpTarget;
    private static int offsetX;
    private static int offsetY;
    private static int direction;
    /**
     * Scroll position of the opcode 18 marquee text. It changes every frame while scrolling and is
     * saved back into the command bytes.
     */
    private static int waveOffset;
    private static boolean bounce;
    private static boolean autoScroll;
    static int scrollStep;
    /**
     * Two shorts per script: the x and y origin that readHeader adds to every command position
     * (218 entries for 109 scripts).
     */
    private static short scriptBounds[];
    private static int originX;
    private static int originY;
    private static String resourcePath;
    private static int scriptCount;
    /**
     * Scratch rectangles for frame bounds. getFrameRect fills them as left, top, right, bottom,
     * and updateFrame turns rectBuf into x, y, width, height.
     */
    private static int rectBuf[] = new int[4];
    public static int[] rectScratch = new int[4];
    /**
     * Fixed pool of 60 Animators. animSlots is parallel to it: each entry holds (script << 16) |
     * command for the slot's owner, or -1 when the slot is free.
     */
    private static Animator animators[];
    private static int animSlots[];
    /**
     * True while a back-buffer surface is set. Nested and list draws temporarily reassign it to
     * control whether the loop routing in drawScriptFull applies.
     */
    private static boolean drawing;
    private static ImageWrapper surface;
    /**
     * Graphics of the back-buffer surface. Loop-prefix commands and dirty-rectangle passes draw
     * into it.
     */
    private static Graphics graphics;
    /**
     * Loop marker per script: zero means none. The magnitude is the command index of the script's
     * first enabled opcode 11. A negative value means "marked", so the prefix up to that command
     * is drawn into the back buffer on the next pass; a positive value means that prefix is
     * skipped.
     */
    private static byte loopCounts[];
    /**
     * Text cache per script and command. getString fills it from textId on first use, and
     * setString or setTextId replace or clear an entry.
     */
    private static String strings[][];
    static int scrollOffset;
    static int scrollBase;
    static int scrollMax;
    static int scrollSize;
    static int itemCount;
    static int focusIndex;
    static int hoverIndex;
    /**
     * Command in the item script that drawList switches to its reversed frame for the hovered
     * item. -1 disables this.
     */
    static int cursorIndex = -1;
    /**
     * Script index of the current list. -1 makes drawList return without drawing anything.
     */
    static int listSprite = -1;
    static int listIndex;
    static int itemSprite;
    private static int cursorSprite;
    static int itemIndex;
    /**
     * Number of items per row (horizontal) or per column (vertical), never below 1.
     */
    static int pageSize;
    static boolean horizontal;
    static boolean wrapAround;
    /**
     * Per-item flags, where 1 means selectable and 0 highlights nothing. A null array makes every
     * item selectable.
     */
    private static short filter[];
    /**
     * Up to 100 rows. Each row holds an int[] {command, kind} and a per-item array: String[] for
     * kind 6 and short[] for every other kind.
     */
    private static Object dataTable[][] = new Object[100][2];
    /**
     * Number of rows used in dataTable, and the index the next addData writes to.
     */
    static int columnCount = 0;

    public ScriptPlayer(Object midlet, Object display) {
        super(midlet, display);
        // Each value must equal the number of bytes readCommand consumes for that opcode. For
        // example, opcode 0 reads 1+2+1+1+1+1+1+1 = 9, and opcode 12 reads 18 while opcode 17
        // reads one extra flag for 19. prepareAnimations and scanLoops skip payloads by these
        // counts, so a mismatch would misalign every later header.
        PAYLOAD_SIZES[0] = 9;
        PAYLOAD_SIZES[1] = 4;
        PAYLOAD_SIZES[2] = 0;
        PAYLOAD_SIZES[3] = 10;
        PAYLOAD_SIZES[4] = 23;
        PAYLOAD_SIZES[5] = 10;
        PAYLOAD_SIZES[6] = 15;
        PAYLOAD_SIZES[7] = 4;
        PAYLOAD_SIZES[8] = 22;
        PAYLOAD_SIZES[9] = 15;
        PAYLOAD_SIZES[10] = 6;
        PAYLOAD_SIZES[11] = 1;
        PAYLOAD_SIZES[12] = 18;
        PAYLOAD_SIZES[17] = 19;
        PAYLOAD_SIZES[13] = 12;
        PAYLOAD_SIZES[14] = 0;
        PAYLOAD_SIZES[15] = 4;
        PAYLOAD_SIZES[16] = 24;
        PAYLOAD_SIZES[18] = 14;
        PAYLOAD_SIZES[19] = 4;
        // With a back buffer enabled this clears surface and graphics and sets drawing to false;
        // otherwise it leaves them untouched.
        setSurface((ImageWrapper) null);
    }

    private static byte readByte() { return scriptBytes[readPos++]; }
    private static int readUByte() { return scriptBytes[readPos++] & 0xff; }
    /**
     * Writes at the same cursor that reads use, so writeCommand can re-encode a payload in place
     * after reading the header.
     */
    private static void writeByte(int val) { scriptBytes[readPos++] = (byte) val; }
    private static void writeBoolean(boolean b) { writeByte(b ? 1 : 0); }
    private static boolean readBoolean() { return readUByte() != 0; }

    /**
     * Little-endian 16-bit value, low byte first. The short cast sign-extends it, so the bytes
     * 0xFE, 0xFF give -2.
     */
    private static int readShort() {
        return (short) ((scriptBytes[readPos++] & 0xff) | ((scriptBytes[readPos++] & 0xff) << 8));
    }

    /**
     * Same byte order as readShort but without sign extension, giving 0 to 65535.
     */
    private static int readUShort() {
        return (scriptBytes[readPos++] & 0xff) | ((scriptBytes[readPos++] & 0xff) << 8);
    }

    /**
     * Writes the low byte, then the high byte. Bits above 16 are dropped, which matches what
     * readShort and readUShort read back.
     */
    private static void writeShort(int val) {
        scriptBytes[readPos++] = (byte) val;
        scriptBytes[readPos++] = (byte) (val >> 8);
    }

    private static void skipBytes(int n) { readPos += n; }

    /**
     * Decodes the 7-byte header at readPos. posX and posY become absolute by adding the origin
     * that loadScript set, so loadScript must select the same script first. writeCommand subtracts
     * the origin again.
     */
    public static void readHeader(int cmdIndex) {
        opcode = readByte();
        argument = readUShort();
        commandIndex = cmdIndex;
        posX = readShort();
        posY = readShort();
        posX += originX;
        posY += originY;
    }

    /**
     * Decodes the payload of op at readPos and must run right after readHeader. Fields that op
     * does not carry keep whatever an earlier command left in them, except mirrored and
     * jumpTarget, which are reset to false and -1 first.
     */
    public static void readCommand(int op) {
        mirrored = false;
        jumpTarget = -1;
        switch (op) {
            case 0:
                spriteId = readUByte();
                frameIndex = readShort();
                visible = readBoolean();
                paletteA = readByte();
                animId = readByte();
                phase = readByte();
                transform = readByte();
                alpha = readUByte();
                return;
            case 1:
            case 19:
                width = readUShort();
                height = readUShort();
                return;
            case 2:
                return;
            case 3:
                spriteId = readUByte();
                // Text commands fold sprite ids 1 and 2 into 0, so fonts[0] is used. A later
                // writeCommand stores the 0 back into the bytes.
                if (spriteId == 2)
                    spriteId = 0;
                if (spriteId == 1)
                    spriteId = 0;
                textId = readShort();
                visible = readBoolean();
                useSecondary = readBoolean();
                blendFlags = readUByte();
                alignFlags = readUByte();
                paletteA = readByte();
                paletteB = readByte();
                extraA = readByte();
                return;
            case 4:
                width = readUShort();
                height = readUShort();
                maxWidth = readByte();
                spriteId = readUByte();
                if (spriteId == 2)
                    spriteId = 0;
                if (spriteId == 1)
                    spriteId = 0;
                textId = readShort();
                visible = readBoolean();
                useSecondary = readBoolean();
                blendFlags = readUByte();
                alignFlags = readUByte();
                paletteA = readByte();
                paletteB = readByte();
                extraA = readByte();
                lineStart = readShort();
                lineCount = readShort();
                lineSpacing = readShort();
                wrapMode = readByte();
                wrapText = readBoolean();
                return;
            case 5:
                visible = readBoolean();
                width = readUShort();
                height = readUShort();
                // Four bytes packed high byte first. Opcode 5 draws only when the top byte is
                // 0xFF, because color >> 24 is then -1.
                color = ((readUByte() << 24) | (readUByte() << 16) | (readUByte() << 8) | readUByte());
                dashed = readBoolean();
                return;
            case 6:
                visible = readBoolean();
                width = readUShort();
                height = readUShort();
                color = ((readUByte() << 24) | (readUByte() << 16) | (readUByte() << 8) | readUByte());
                color2 = ((readUByte() << 24) | (readUByte() << 16) | (readUByte() << 8) | readUByte());
                cornerSize = (readUByte() != 0) ? 16 : 4;
                alphaLevel = readUByte();
                return;
            case 7:
                // Visibility is stored as a 16-bit value, and only exactly 1 counts as visible.
                visible = readUShort() == 1;
                nestedScript = readShort();
                return;
            case 8:
                boxX = readUShort();
                boxY = readUShort();
                boxWidth = readUShort();
                boxHeight = readUShort();
                boxX2 = readUShort();
                boxY2 = readUShort();
                // Each colour component is stored as its own 16-bit value. writeCommand writes
                // each component masked to 0..255.
                color = ((readUShort() << 24) | (readUShort() << 16) | (readUShort() << 8) | readUShort());
                visible = readUShort() == 1;
                return;
            case 9:
                boxX = readUShort();
                boxY = readUShort();
                boxWidth = readUShort();
                boxHeight = readUShort();
                color = ((readUByte() << 24) | (readUByte() << 16) | (readUByte() << 8) | readUByte());
                width = readUByte();
                direction = readUByte();
                visible = readBoolean();
                return;
            case 10:
                width = readUShort();
                height = readUShort();
                clipAtDrawPosition = readBoolean();
                replaceClip = readBoolean();
                return;
            case 11:
                enabled = readBoolean();
                return;
            case 12:
            case 17:
                spriteId = readUByte();
                frameIndex = readShort();
                visible = readBoolean();
                // Only opcode 17 has this flag byte. For opcode 12 it is forced to false and
                // nothing is read, which keeps that payload one byte shorter.
                extraFrame = op == 17 ? readBoolean() : false;
                paletteA = readByte();
                animId = readByte();
                mirrored = readBoolean();
                paletteB = readByte();
                jumpTarget = readShort();
                offsetX = readShort();
                offsetY = readShort();
                useSecondary = readBoolean();
                reversed = readBoolean();
                enabled = readBoolean();
                alternateFrame = readBoolean();
                return;
            case 13:
                width = readUShort();
                height = readUShort();
                // Only three colour bytes are stored here, so the top byte of color is 0 for arcs.
                color = (readUByte() << 16) | (readUByte() << 8) | readUByte();
                arcStart = readShort();
                arcEnd = readShort();
                visible = readBoolean();
                return;
            case 14:
                return;
            case 15:
                width = readUShort();
                height = readUShort();
                return;
            case 16:
                boxX = readUShort();
                boxY = readUShort();
                boxWidth = readUShort();
                boxHeight = readUShort();
                color = ((readUByte() << 24) | (readUByte() << 16) | (readUByte() << 8) | readUByte());
                gradientPad = readUByte();
                color2 = ((readUByte() << 24) | (readUByte() << 16) | (readUByte() << 8) | readUByte());
                color3 = ((readUByte() << 24) | (readUByte() << 16) | (readUByte() << 8) | readUByte());
                width = readUByte();
                direction = readUByte();
                visible = readBoolean();
                return;
            case 18:
                width = readUShort();
                height = readUShort();
                spriteId = readUByte();
                textId = readShort();
                visible = readBoolean();
                paletteA = readByte();
                scrollStep = readByte();
                waveOffset = readShort();
                bounce = readBoolean();
                autoScroll = readBoolean();
                return;
        }
    }

    /**
     * Makes idx the current script: it sets scriptBytes, the origin and readPos 0, and returns the
     * byte length. If scripts[idx] is null or idx is out of range, the exception is caught and 0
     * is returned, so loops reading up to the length do nothing. scriptIndex is set even in that
     * case.
     */
    public static int loadScript(int idx) {
        scriptIndex = idx;
        try {
            scriptBytes = scripts[idx];
            readPos = 0;
            originX = scriptBounds[idx << 1];
            originY = scriptBounds[(idx << 1) + 1];
            return scriptBytes.length;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Decodes command cmdIdx of scriptIdx into the shared fields and restores readPos. It does not
     * restore scriptBytes, scriptIndex or the origin, so afterwards scriptIdx is the current
     * script. That is why drawScriptFull reloads its own script after nested and list draws.
     */
    public static void seekCommand(int scriptIdx, int cmdIdx) {
        int saved = readPos;
        loadScript(scriptIdx);
        readPos = scriptOffsets[scriptIdx][cmdIdx];
        readHeader(cmdIdx);
        readCommand(opcode);
        readPos = saved;
    }

    /**
     * Re-encodes the current field values into command cmdIdx's bytes in place, using the same
     * layout readCommand uses. The opcode and id are only read, never changed. Call seekCommand on
     * the same command first so that fields you are not changing still hold that command's values.
     * Opcodes 2 and 14 have no payload, so only the position is rewritten for them.
     */
    public static void writeCommand(int scriptIdx, int cmdIdx) {
        int saved = readPos;
        loadScript(scriptIdx);
        readPos = scriptOffsets[scriptIdx][cmdIdx];
        opcode = readByte();
        argument = readUShort();
        commandIndex = cmdIdx;
        // readHeader made posX absolute, so subtracting the origin keeps the stored value
        // relative. With origin 10 and posX 25, the bytes get 15.
        writeShort(posX - originX);
        writeShort(posY - originY);
        switch (opcode) {
            case 0:
                writeByte(spriteId);
                writeShort(frameIndex);
                writeBoolean(visible);
                writeByte(paletteA);
                writeByte(animId);
                writeByte(phase);
                writeByte(transform);
                writeByte(alpha);
                break;
            case 1:
            case 19:
                writeShort(width);
                writeShort(height);
                break;
            case 3:
                writeByte(spriteId);
                writeShort(textId);
                writeBoolean(visible);
                writeBoolean(useSecondary);
                writeByte(blendFlags);
                writeByte(alignFlags);
                writeByte(paletteA);
                writeByte(paletteB);
                writeByte(extraA);
                break;
            case 4:
                writeShort(width);
                writeShort(height);
                writeByte(maxWidth);
                writeByte(spriteId);
                writeShort(textId);
                writeBoolean(visible);
                writeBoolean(useSecondary);
                writeByte(blendFlags);
                writeByte(alignFlags);
                writeByte(paletteA);
                writeByte(paletteB);
                writeByte(extraA);
                writeShort(lineStart);
                writeShort(lineCount);
                writeShort(lineSpacing);
                writeByte(wrapMode);
                writeByte(wrapText ? 1 : 0);
                break;
            case 5:
                writeBoolean(visible);
                writeShort(width);
                writeShort(height);
                writeByte(color >> 24);
                writeByte(color >> 16);
                writeByte(color >> 8);
                writeByte(color);
                writeBoolean(dashed);
                break;
            case 6:
                writeBoolean(visible);
                writeShort(width);
                writeShort(height);
                writeByte(color >> 24);
                writeByte(color >> 16);
                writeByte(color >> 8);
                writeByte(color);
                writeByte(color2 >> 24);
                writeByte(color2 >> 16);
                writeByte(color2 >> 8);
                writeByte(color2);
                // Inverse of the decode: a corner size of 4 is stored as 0, and any other value as
                // 1.
                writeByte(cornerSize == 4 ? 0 : 1);
                writeByte(alphaLevel);
                break;
            case 7:
                writeShort(visible ? 1 : 0);
                writeShort(nestedScript);
                break;
            case 8:
                writeShort(boxX);
                writeShort(boxY);
                writeShort(boxWidth);
                writeShort(boxHeight);
                writeShort(boxX2);
                writeShort(boxY2);
                writeShort((color >> 24) & 0xff);
                writeShort((color >> 16) & 0xff);
                writeShort((color >> 8) & 0xff);
                writeShort(color & 0xff);
                writeShort(visible ? 1 : 0);
                break;
            case 9:
                writeShort(boxX);
                writeShort(boxY);
                writeShort(boxWidth);
                writeShort(boxHeight);
                writeByte(color >> 24);
                writeByte(color >> 16);
                writeByte(color >> 8);
                writeByte(color);
                writeByte(width);
                writeByte(direction);
                writeByte(visible ? 1 : 0);
                break;
            case 10:
                writeShort(width);
                writeShort(height);
                writeByte(clipAtDrawPosition ? 1 : 0);
                writeByte(replaceClip ? 1 : 0);
                break;
            case 11:
                writeByte(enabled ? 1 : 0);
                break;
            case 12:
            case 17:
                writeByte(spriteId);
                writeShort(frameIndex);
                writeBoolean(visible);
                if (opcode == 17) writeByte(extraFrame ? 1 : 0);
                writeByte(paletteA);
                writeByte(animId);
                writeByte(mirrored ? 1 : 0);
                writeByte(paletteB);
                writeShort(jumpTarget);
                writeShort(offsetX);
                writeShort(offsetY);
                writeByte(useSecondary ? 1 : 0);
                writeByte(reversed ? 1 : 0);
                writeByte(enabled ? 1 : 0);
                writeByte(alternateFrame ? 1 : 0);
                break;
            case 13:
                writeShort(width);
                writeShort(height);
                writeByte(color >> 16);
                writeByte(color >> 8);
                writeByte(color);
                writeShort(arcStart);
                writeShort(arcEnd);
                writeBoolean(visible);
                break;
            case 15:
                writeShort(width);
                writeShort(height);
                break;
            case 16:
                writeShort(boxX);
                writeShort(boxY);
                writeShort(boxWidth);
                writeShort(boxHeight);
                writeByte(color >> 24);
                writeByte(color >> 16);
                writeByte(color >> 8);
                writeByte(color);
                writeByte(gradientPad);
                writeByte(color2 >> 24);
                writeByte(color2 >> 16);
                writeByte(color2 >> 8);
                writeByte(color2);
                writeByte(color3 >> 24);
                writeByte(color3 >> 16);
                writeByte(color3 >> 8);
                writeByte(color3);
                writeByte(width);
                writeByte(direction);
                writeByte(visible ? 1 : 0);
                break;
            case 18:
                writeShort(width);
                writeShort(height);
                writeByte(spriteId);
                writeShort(textId);
                writeBoolean(visible);
                writeByte(paletteA);
                writeByte(scrollStep);
                writeShort(waveOffset);
                writeBoolean(bounce);
                writeBoolean(autoScroll);
                break;
        }
        readPos = saved;
    }

    /**
     * Returns true and leaves the shared fields describing the linked command (with commandIndex
     * set to its index) when the command's jumpTarget matches some command's id byte. The search
     * is linear and takes the first match. Ids are compared as 0..255, so a negative jumpTarget
     * never matches. On false, the fields still describe the original command.
     */
    private static boolean hasTransition(int scriptIdx, int cmdIdx) {
        seekCommand(scriptIdx, cmdIdx);
        if (jumpTarget == -1)
            return false;
        else {
            int found = -1;
            for (int i = 0; i < commandIds[scriptIdx].length; i++) {
                int id = commandIds[scriptIdx][i] & 0xFF;
                if (id == jumpTarget) {
                    found = i;
                    break;
                }
            }
            cmdIdx = found;
            if (cmdIdx != -1) {
                seekCommand(scriptIdx, cmdIdx);
                return true;
            }
        }
        return false;
    }

    /**
     * Changing the animation frees every slot of the script. drawScriptFull then finds no
     * animation for the script and prepareAnimations rebuilds the slots using the new animId.
     */
    public static void setAnimation(int scriptIdx, int cmdIdx, int animNum) {
        seekCommand(scriptIdx, cmdIdx);
        if (animId != animNum)
            stopAnimations(scriptIdx);
        animId = animNum;
        writeCommand(scriptIdx, cmdIdx);
    }

    /**
     * Works on script 46 only. It rebuilds that script's animator slots at once, so the new phase
     * takes effect without waiting for a draw.
     */
    public static void setPhase(int cmdIdx, int p) {
        seekCommand(46, cmdIdx);
        if (phase != p)
            stopAnimations(46);
        phase = p;
        writeCommand(46, cmdIdx);
        prepareAnimations(46);
    }

    /**
     * Applies the visibility to the command and, if it links to another command through
     * jumpTarget, to that command as well. hasTransition's seek leaves commandIndex pointing at
     * the linked command. The final seek reloads the original command so the shared fields
     * describe it again.
     */
    public static void setVisible(int scriptIdx, int cmdIdx, boolean vis) {
        seekCommand(scriptIdx, cmdIdx);
        visible = vis;
        writeCommand(scriptIdx, cmdIdx);
        if (hasTransition(scriptIdx, cmdIdx)) {
            visible = vis;
            writeCommand(scriptIdx, commandIndex);
            seekCommand(scriptIdx, cmdIdx);
        }
    }

    /**
     * Always reads from script 53.
     */
    public static boolean isVisible(int cmdIdx) {
        seekCommand(53, cmdIdx);
        return visible;
    }

    public static boolean isMirrored(int scriptIdx, int cmdIdx) {
        seekCommand(scriptIdx, cmdIdx);
        return mirrored;
    }

    /**
     * Both ends are inclusive. A start greater than the end changes nothing.
     */
    public static void setVisibleRange(int scriptIdx, int cmdIdx, int endIdx, boolean vis) {
        if (cmdIdx > endIdx)
            return;
        for (; cmdIdx <= endIdx; cmdIdx++) {
            seekCommand(scriptIdx, cmdIdx);
            visible = vis;
            writeCommand(scriptIdx, cmdIdx);
        }

    }

    /**
     * Always targets command 39 of script 18.
     */
    public static void setAutoScroll(boolean val) {
        seekCommand(18, 39);
        autoScroll = val;
        writeCommand(18, 39);
    }

    public static void setEnabled(int scriptIdx, int cmdIdx, boolean val) {
        seekCommand(scriptIdx, cmdIdx);
        enabled = val;
        writeCommand(scriptIdx, cmdIdx);
    }

    /**
     * Only acts on sprite commands (opcodes 12 and 17). It takes the union of the bounds of the
     * normal frame and the alternate frame, and queues that union as a dirty rectangle when the
     * command lies inside the script's loop prefix. It then sets the reversed state, switching the
     * palette when paletteB is set or rebuilding animations otherwise, and copies the state to any
     * linked command.
     */
    public static void updateFrame(int scriptIdx, int cmdIdx, boolean rev) {
        seekCommand(scriptIdx, cmdIdx);
        if (opcode != 12 && opcode != 17)
            return;
        if (sprites[spriteId] != null) {
            sprites[spriteId].getFrameRect(rectBuf, frameIndex, posX, posY, 0);
            sprites[spriteId].getFrameRect(rectScratch, alternateFrame ? frameIndex + 1 : frameIndex, posX, posY, 0);
            // Union of both frames. Frames spanning 10..30 and 5..25 on x give left 5 and right
            // 30, so the rectangle becomes x 5 with width 25.
            int left = MathUtil.min(rectBuf[0], rectScratch[0]);
            int top = MathUtil.min(rectBuf[1], rectScratch[1]);
            int right = MathUtil.max(rectBuf[2], rectScratch[2]);
            int bottom = MathUtil.max(rectBuf[3], rectScratch[3]);
            rectBuf[0] = left;
            rectBuf[1] = top;
            rectBuf[2] = right - left;
            rectBuf[3] = bottom - top;
            // abs makes this work whether or not the loop marker is currently marked. Marking the
            // loop makes the next back-buffer pass redraw the prefix under the new rectangle.
            if (cmdIdx < MathUtil.abs(loopCounts[scriptIdx])) {
                addClip(rectBuf[0], rectBuf[1], rectBuf[2], rectBuf[3]);
                markLoop(scriptIdx, true);
            }
        }
        reversed = rev;
        // A command with a secondary palette shows reversal by swapping palettes. Otherwise an
        // animated command has its slots freed, and prepareAnimations picks animId+1 for reversed
        // opcode 12 commands when it rebuilds them.
        if (paletteB != -1)
            useSecondary = rev;
        else if (animId >= 0) {
            int slot;
            if ((slot = findAnimSlot(scriptIdx, commandIndex)) >= 0)
                animators[slot].setAnimation(animId + (rev ? 1 : 0), -1);
            stopAnimations(scriptIdx);
        }
        writeCommand(scriptIdx, cmdIdx);
        // hasTransition has loaded the linked command, so commandIndex now names it and the write
        // goes to that command.
        if (hasTransition(scriptIdx, cmdIdx)) {
            useSecondary = rev;
            reversed = rev;
            writeCommand(scriptIdx, commandIndex);
        }
    }

    public static void setSpriteId(int scriptIdx, int cmdIdx, int spriteNum) {
        seekCommand(scriptIdx, cmdIdx);
        spriteId = spriteNum;
        writeCommand(scriptIdx, cmdIdx);
    }

    public static void setPosX(int scriptIdx, int cmdIdx, int x) {
        seekCommand(scriptIdx, cmdIdx);
        posX = x;
        writeCommand(scriptIdx, cmdIdx);
    }

    public static void setPosition(int scriptIdx, int cmdIdx, int x, int y) {
        seekCommand(scriptIdx, cmdIdx);
        posX = x;
        posY = y;
        writeCommand(scriptIdx, cmdIdx);
    }

    public static void setPosY(int scriptIdx, int cmdIdx, int y) {
        seekCommand(scriptIdx, cmdIdx);
        posY = y;
        writeCommand(scriptIdx, cmdIdx);
    }

    public static void setPosYAll(int scriptIdx, int[] cmds, int y) {
        for (int i = 0; i < cmds.length; i++)
            setPosY(scriptIdx, cmds[i], y);
    }

    public static void setWidth(int scriptIdx, int cmdIdx, int w) {
        seekCommand(scriptIdx, cmdIdx);
        width = w;
        writeCommand(scriptIdx, cmdIdx);
    }

    public static void setHeight(int scriptIdx, int cmdIdx, int h) {
        seekCommand(scriptIdx, cmdIdx);
        height = h;
        writeCommand(scriptIdx, cmdIdx);
    }

    public static void setFrameIndex(int scriptIdx, int cmdIdx, int frame) {
        seekCommand(scriptIdx, cmdIdx);
        frameIndex = frame;
        writeCommand(scriptIdx, cmdIdx);
    }

    public static void setSpeedX(int scriptIdx, int cmdIdx, int speed) {
        seekCommand(scriptIdx, cmdIdx);
        transform = speed;
        writeCommand(scriptIdx, cmdIdx);
    }

    public static void setFlipped(int scriptIdx, int cmdIdx, boolean flip) {
        seekCommand(scriptIdx, cmdIdx);
        mirrored = flip;
        writeCommand(scriptIdx, cmdIdx);
    }

    public static void setExtraFrame(int scriptIdx, int cmdIdx, boolean val) {
        seekCommand(scriptIdx, cmdIdx);
        extraFrame = val;
        writeCommand(scriptIdx, cmdIdx);
    }

    public static void setStep(int scriptIdx, int cmdIdx, int val) {
        seekCommand(scriptIdx, cmdIdx);
        paletteA = val;
        writeCommand(scriptIdx, cmdIdx);
    }

    public static void setAlpha(int scriptIdx, int cmdIdx, int val) {
        seekCommand(scriptIdx, cmdIdx);
        alpha = val;
        writeCommand(scriptIdx, cmdIdx);
    }

    public static void setBlendFlags(int scriptIdx, int cmdIdx, int flags) {
        seekCommand(scriptIdx, cmdIdx);
        blendFlags = flags;
        writeCommand(scriptIdx, cmdIdx);
    }

    /**
     * Clearing the cached string makes getString fetch text for the new id, and resetting
     * waveOffset restarts any marquee from its start position.
     */
    public static void setTextId(int scriptIdx, int cmdIdx, int id) {
        seekCommand(scriptIdx, cmdIdx);
        textId = id;
        strings[scriptIdx][cmdIdx] = null;
        waveOffset = 0;
        writeCommand(scriptIdx, cmdIdx);
    }

    /**
     * The cached string wins over textId, because getString only looks up text when the cache
     * entry is null.
     */
    public static void setString(int scriptIdx, int cmdIdx, String str) {
        strings[scriptIdx][cmdIdx] = str;
    }

    public static void setScriptBounds(int scriptIdx, int left, int right) {
        setScriptStart(scriptIdx, left);
        setScriptEnd(scriptIdx, right);
    }

    public static void setScriptStart(int scriptIdx, int val) { scriptBounds[scriptIdx << 1] = (short) val; }
    public static void setScriptEnd(int scriptIdx, int val) { scriptBounds[(scriptIdx << 1) + 1] = (short) val; }
    /**
     * Returns element 92 of scriptBounds, the slot that setScriptStart(46, ...) writes.
     */
    public static int getScriptTotal() { return scriptBounds[92]; }
    public static int getScriptEnd(int scriptIdx) { return scriptBounds[(scriptIdx << 1) + 1]; }

    /**
     * Allocates per-script tables for 109 scripts, which discards any scripts loaded earlier. The
     * Animator pool and its slot keys are created only once and survive later calls. clipRects
     * holds 50 quadruples and starts empty.
     */
    public static void init(int size) {
        scriptCount = 109;
        scripts = new byte[109][];
        scriptBounds = new short[218];
        loopCounts = new byte[109];
        commandCounts = new int[109];
        scriptOffsets = new short[scriptCount][];
        commandIds = new byte[scriptCount][];
        strings = new String[scriptCount][];
        if (animators == null) {
            animators = new Animator[60];
            for (int i = 0; i < 60; i++)
                animators[i] = new Animator();
        }
        if (animSlots == null) {
            animSlots = new int[60];
            for (int i = 0; i < 60; i++)
                animSlots[i] = -1;
        }
        clipRects = new short[200];
        clipRects[2] = -1;
    }

    /**
     * Loads and indexes script 64 only if it is not loaded yet. Reading happens between
     * openResource and closeResource, and scanLoops runs before parseScript because both walk the
     * freshly loaded bytes.
     */
    public static void load(String path, Font[] spriteFonts, Font[] textFonts) {
        resourcePath = path;
        sprites = spriteFonts;
        fonts = textFonts;
        MathUtil.openResource(resourcePath);
        if (scripts[64] == null) {
            scripts[64] = MathUtil.readResource(64);
            scanLoops(64);
            parseScript(64);
        }
        MathUtil.closeResource();
    }

    /**
     * Each listed script is read, scanned for a loop marker and indexed, unless it is already
     * loaded. Repeated ids are loaded only once.
     */
    public static void loadSprites(int[] scriptIds, String path, Font[] spriteFonts, Font[] textFonts) {
        resourcePath = path;
        sprites = spriteFonts;
        fonts = textFonts;
        MathUtil.openResource(resourcePath);
        for (int i = 0; i < scriptIds.length; i++) {
            if (scripts[scriptIds[i]] == null) {
                scripts[scriptIds[i]] = MathUtil.readResource(scriptIds[i]);
                scanLoops(scriptIds[i]);
                parseScript(scriptIds[i]);
            }
        }
        MathUtil.closeResource();
    }

    /**
     * Loop markers and animator slots are left alone. scanLoops only scans scripts whose marker is
     * 0, so a reloaded script keeps its earlier marker.
     */
    public static void unloadScript(int scriptIdx) {
        scripts[scriptIdx] = null;
        commandCounts[scriptIdx] = 0;
        scriptOffsets[scriptIdx] = null;
        commandIds[scriptIdx] = null;
        strings[scriptIdx] = null;
    }

    public static void unloadScripts(int[] scriptIds) {
        for (int i = 0; i < scriptIds.length; i++) unloadScript(scriptIds[i]);
    }

    /**
     * Gives every script a fresh, empty text cache sized to its command count. Unloaded scripts
     * get an empty array.
     */
    public static void resetStrings() {
        for (int i = 0; i < scriptCount; i++)
            strings[i] = new String[commandCounts[i]];
    }

    /**
     * Makes two passes. The first pass walks every command to record its start offset in a shared
     * scratch buffer and to count commands. The second pass builds the per-command tables and
     * seeks each command to keep the low byte of its id. commandCounts is incremented, not
     * assigned, so it must be 0 beforehand, as init and unloadScript leave it.
     */
    private static void parseScript(int scriptIdx) {
        int len = loadScript(scriptIdx);
        int count = 0;
        int[] tmp = Font.getSharedBuffer((int[]) null);
        int cmdNum = 0;
        while (readPos < len) {
            tmp[count++] = readPos;
            readHeader(cmdNum);
            readCommand(opcode);
            commandCounts[scriptIdx]++;
            cmdNum++;
        }
        strings[scriptIdx] = new String[commandCounts[scriptIdx]];
        scriptOffsets[scriptIdx] = new short[commandCounts[scriptIdx]];
        commandIds[scriptIdx] = new byte[commandCounts[scriptIdx]];
        for (int j = 0; j < commandCounts[scriptIdx]; j++) {
            scriptOffsets[scriptIdx][j] = (short) tmp[j];
            seekCommand(scriptIdx, j);
            commandIds[scriptIdx][j] = (byte) argument;
        }
    }

    public static int getCommandCount(int scriptIdx) { return commandCounts[scriptIdx]; }

    public static void drawScript(Graphics g, int scriptIdx, int x, int y) {
        drawScriptClipped(g, scriptIdx, x, y, false);
    }

    /**
     * With a back buffer and queued dirty rectangles, only scripts with a loop marker draw. Each
     * one is drawn once per rectangle into the back buffer, clipped to that rectangle, and the
     * clip is then reset to the whole surface. Without that setup, the script draws straight to g.
     */
    public static void drawScriptClipped(Graphics g, int scriptIdx, int x, int y, boolean useClip) {
        if (GameCore.useBackBuffer && hasClips()) {
            if (!hasLoop(scriptIdx))
                return;
            // Steps through quadruples until a width slot holds the -1 terminator or the array
            // ends.
            for (int idx = 0; idx + 2 < clipRects.length && clipRects[idx + 2] != -1; idx += 4) {
                rectBuf[0] = clipRects[idx];
                rectBuf[1] = clipRects[idx + 1];
                rectBuf[2] = clipRects[idx + 2];
                rectBuf[3] = clipRects[idx + 3];
                MathUtil.setGraphicsClip(graphics, rectBuf[0], rectBuf[1], rectBuf[2], rectBuf[3], true);
                // Marking before each pass makes the script's loop prefix draw into the back
                // buffer again under the current rectangle.
                markLoop(scriptIdx, true);
                drawScriptFull(graphics, scriptIdx, x, y, useClip, true);
                MathUtil.setGraphicsClip(graphics, 0, 0, surface.image.getWidth(), surface.image.getHeight(), false);
            }
        } else {
            drawScriptFull(g, scriptIdx, x, y, useClip, false);
        }
    }

    public static void drawScriptPlain(Graphics g, int scriptIdx, int x, int y) {
        drawScriptFull(g, scriptIdx, x, y, false, false);
    }

    /**
     * Walks every command of the script, decodes it and draws it at (x0, y0) plus its position.
     * The caller's clip and MathUtil.currentGraphics are saved first and restored at the end. Any
     * exception ends the walk for this script, and the restore still happens.
     */
    private static void drawScriptFull(Graphics gfx, int scriptIdx, int x0, int y0, boolean useClip, boolean inLoop) {
        // With useClip, the whole back buffer is copied to gfx first, so the commands draw over
        // the cached background.
        if (GameCore.useBackBuffer && useClip)
            MathUtil.drawSurface(gfx, surface, 0, 0, Graphics.TOP | Graphics.LEFT, false);
        if (!GameCore.useBackBuffer)
            inLoop = false;
        GameScreen.saveClip();
        Graphics target = MathUtil.currentGraphics;
        try {
            // The clip before any command runs. Opcode 10 restores this clip after its
            // intersection.
            int clipX = MathUtil.getClipX();
            int clipY = MathUtil.getClipY();
            int clipW = MathUtil.getClipWidth();
            int clipH = MathUtil.getClipHeight();
            // Animator slots are created once per script, on the first draw after they were freed.
            if (!hasAnimation(scriptIdx))
                prepareAnimations(scriptIdx);
            int len = loadScript(scriptIdx);
            for (int cmdNum = 0; readPos < len; cmdNum++) {
                readHeader(cmdNum);
                // Computed from the header before readCommand. posX already includes the script
                // origin.
                int x = x0 + posX;
                int y = y0 + posY;
                readCommand(opcode);
                MathUtil.currentGraphics = gfx;
                // Routes commands when a loop marker exists. While the marker is marked, commands
                // before its index draw into the back buffer, and the first command at or past it
                // unmarks the script. Once unmarked, commands up to the index (and every command
                // during a loop pass) are skipped, except opcode 7.
                if (drawing) {
                    if (loopCounts[scriptIdx] < 0) {
                        if (cmdNum < -loopCounts[scriptIdx])
                            MathUtil.currentGraphics = graphics;
                        else
                            markLoop(scriptIdx, false);
                    }
                    if (loopCounts[scriptIdx] > 0 && (cmdNum <= loopCounts[scriptIdx] || inLoop) && opcode != 7)
                        MathUtil.currentGraphics = null;
                }
                if (MathUtil.currentGraphics != null) {
                    Animator anim;
                    switch (opcode) {
                        case 0:
                            if (!visible)
                                break;
                            // 100 means opaque. Any other value switches on effect 18 with that
                            // alpha for this one draw.
                            if (alpha != 100) {
                                MathUtil.setEffect(18, true);
                                MathUtil.setEffectAlpha(alpha);
                            }
                            try {
                                sprites[spriteId].setTransform(transform);
                                if (paletteA >= 0)
                                    sprites[spriteId].setPalette(paletteA);
                                int s;
                                if (animId >= 0 && (s = findAnimSlot(scriptIdx, commandIndex)) >= 0) {
                                    anim = animators[s];
                                    anim.setPosition(x, y);
                                    anim.draw();
                                } else {
                                    sprites[spriteId].drawFrame(MathUtil.currentGraphics, frameIndex, x, y, 0);
                                }
                            } catch (Exception e) { }
                            if (alpha != 100)
                                MathUtil.clearEffect(18);
                            break;
                        case 3:
                            if (visible) {
                                String str = getString(scriptIdx, commandIndex);
                                fonts[spriteId].setPalette(useSecondary ? paletteB : paletteA);
                                drawText(spriteId, str, x, y, blendFlags | alignFlags);
                            }
                            break;
                        case 4:
                            if (visible) {
                                String str = getString(scriptIdx, commandIndex);
                                if (str != null) {
                                    if (maxWidth >= 0)
                                        fonts[spriteId].setMaxWidth(maxWidth);
                                    else
                                        fonts[spriteId].resetMaxWidth();
                                    fonts[spriteId].setPalette(useSecondary ? paletteB : paletteA);
                                    short[] lineBuf = fonts[spriteId].splitLines(str, width, wrapText);
                                    // For language 17, a box with no horizontal flags or with bit
                                    // 4 is switched to bit 8 (the right-edge anchor). This only
                                    // changes the decoded copy, not the stored bytes.
                                    if (GameCore.getLanguage() == 17 && (blendFlags == 0 || (blendFlags & 4) != 0)) {
                                        blendFlags &= ~(blendFlags & 4);
                                        blendFlags |= 8;
                                    }
                                    // Moves the anchor point inside the box. Bit 8 adds the full
                                    // width, and bit 1 adds half of it, so width 120 shifts x by
                                    // 60. alignFlags bits 32 and 2 do the same vertically with
                                    // height.
                                    if ((blendFlags & 8) != 0)
                                        x += width;
                                    else if ((blendFlags & 1) != 0)
                                        x += width >> 1;
                                    if ((alignFlags & 32) != 0)
                                        y += height;
                                    else if ((alignFlags & 2) != 0)
                                        y += height >> 1;
                                    int totalLines;
                                    if (wrapMode != -1 && (totalLines = lineBuf[0]) > 1) {
                                        int textBlockHeight = totalLines * fonts[spriteId].getLineHeight() + (totalLines - 1) * fonts[spriteId].getLineSpacing();
                                        if (textBlockHeight > height) {
                                            lineCount = height / (fonts[spriteId].getLineHeight() + fonts[spriteId].getLineSpacing());
                                            lineStart = wrapMode == 0 ? 0 : totalLines - lineCount;
                                        }
                                    }
                                    drawTextWrapped(spriteId, str, lineBuf, x - 2, y, lineStart,
                                            lineCount, blendFlags | alignFlags, lineSpacing);
                                }
                            }
                            // Runs even when the text was not drawn, so every opcode 4 leaves its
                            // font without a width limit.
                            fonts[spriteId].resetMaxWidth();
                            break;
                        case 5:
                            if (visible && width > 0 && height > 0 && (color >> 24) == -1) {
                                MathUtil.setColor(color);
                                if (dashed)
                                    MathUtil.drawRoundRect(x, y, width - 1, height - 1, 10, 10);
                                else
                                    MathUtil.fillRect(x, y, width, height);
                            }
                            break;
                        case 6:
                            if (visible)
                                MathUtil.fillGradient(x, y, width, height, color, color2, cornerSize);
                            break;
                        case 7:
                            // The nested draw calls loadScript and moves readPos, so both are
                            // saved here and restored afterwards to continue this walk.
                            if (visible && nestedScript != -1) {
                                int savedPos = readPos;
                                int savedScript = scriptIndex;
                                if (hasLoop(nestedScript) && inLoop)
                                    markLoop(nestedScript, true);
                                boolean savedDrawing = drawing;
                                // The loop routing inside the nested draw applies only when the
                                // nested script has its own loop marker. In a loop pass, nested
                                // scripts without a marker are skipped entirely.
                                drawing = hasLoop(nestedScript);
                                if (inLoop) {
                                    if (drawing)
                                        drawScriptFull(MathUtil.currentGraphics, nestedScript, x, y, false, true);
                                } else {
                                    drawScriptFull(MathUtil.currentGraphics, nestedScript, x, y, false, false);
                                }
                                drawing = savedDrawing;
                                loadScript(savedScript);
                                readPos = savedPos;
                            }
                            break;
                        case 8:
                            if (visible) {
                                // Triangle vertices are relative to the script origin plus the
                                // draw offset, not to the command's own position.
                                int ox = originX + x0;
                                int oy = originY + y0;
                                MathUtil.setColor(color);
                                MathUtil.fillTriangle(boxX + ox, boxY + oy, boxWidth + ox, boxHeight + oy, boxX2 + ox, boxY2 + oy);
                            }
                            break;
                        case 9:
                            if (visible) {
                                int ox = originX + x0;
                                int oy = originY + y0;
                                int x1 = boxX + ox;
                                int y1 = boxY + oy;
                                int x2 = boxWidth + ox;
                                int y2 = boxHeight + oy;
                                MathUtil.setColor(color);
                                MathUtil.drawLine(x1, y1, x2, y2);
                                if (width > 1) {
                                    // Thickens the line by drawing copies at offsets +1, -1, +2,
                                    // -2 and so on, perpendicular to the chosen direction.
                                    // direction 0 offsets along y and any other value along x.
                                    // width 4 draws the base line plus offsets +1, -1 and +2.
                                    int stepX = direction == 0 ? 0 : 1;
                                    int stepY = 1 - stepX;
                                    int dist = 1;
                                    for (int k = 0; k < width - 1; k++) {
                                        int dx = dist * stepX;
                                        int dy = dist * stepY;
                                        MathUtil.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
                                        if (k % 2 != 0) {
                                            if (dist > 0)
                                                dist++;
                                            else
                                                dist--;
                                        }
                                        dist = -dist;
                                    }
                                }
                            }
                            break;
                        // Without clipAtDrawPosition, the stored position is used, so the caller's
                        // (x0, y0) offset does not move the clip. A replacing clip stays in force
                        // for the following commands until the caller's clip is restored at the
                        // end of the walk.
                        case 10: {
                            int relX = posX - originX;
                            int relY = posY - originY;
                            if (clipAtDrawPosition) {
                                if (replaceClip) {
                                    MathUtil.setClip(x, y, width, height);
                                    break;
                                }
                                MathUtil.clipRect(x, y, width, height);
                                MathUtil.setClip(clipX, clipY, clipW, clipH);
                                break;
                            }
                            if (replaceClip) {
                                MathUtil.setClip(relX, relY, width, height);
                                break;
                            }
                            MathUtil.clipRect(relX, relY, width, height);
                            MathUtil.setClip(clipX, clipY, clipW, clipH);
                            break;
                        }
                        case 12:
                        case 17:
                            if (!visible)
                                break;
                            // Captured before hasTransition, which overwrites enabled with the
                            // linked command's value, so effect 9 is cleared only when it was
                            // applied.
                            boolean disabled = !enabled;
                            if (disabled)
                                MathUtil.applyEffect(9);
                            if (paletteA >= 0)
                                sprites[spriteId].setPalette(useSecondary ? paletteB : paletteA);
                            sprites[spriteId].setTransform(-1);
                            int s;
                            if (animId >= 0 && (s = findAnimSlot(scriptIdx, commandIndex)) >= 0) {
                                anim = animators[s];
                                anim.setPosition(x, y);
                                anim.draw();
                            } else {
                                Font font = sprites[spriteId];
                                Graphics dest = MathUtil.currentGraphics;
                                int frameIdx;
                                if (alternateFrame) {
                                    if (reversed)
                                        frameIdx = frameIndex + 1;
                                    else if (extraFrame)
                                        frameIdx = frameIndex + 2;
                                    else
                                        frameIdx = frameIndex;
                                } else {
                                    frameIdx = frameIndex;
                                }
                                font.drawFrame(dest, frameIdx, x, y, 0);
                            }
                            int bx;
                            int by;
                            int bw;
                            int bh;
                            // Frames with modules get their bounds from getFrameRect, with right
                            // and bottom turned into width and height. Frames without modules use
                            // the frame's own x, y, width and height.
                            if (sprites[spriteId].getModuleCount(frameIndex) > 0) {
                                sprites[spriteId].getFrameRect(rectBuf, frameIndex, 0, 0, 0);
                                bx = rectBuf[0];
                                by = rectBuf[1];
                                bw = rectBuf[2] - bx;
                                bh = rectBuf[3] - by;
                            } else {
                                bx = sprites[spriteId].getFrameX(frameIndex);
                                by = sprites[spriteId].getFrameY(frameIndex);
                                bw = sprites[spriteId].getFrameWidth(frameIndex);
                                bh = sprites[spriteId].getFrameHeight(frameIndex);
                            }
                            // Centre of the frame in stored coordinates. posX 50, bx -10 and bw 20
                            // give 50, and the linked command is then placed offsetX and offsetY
                            // away from it.
                            int centerX = posX + bx + (bw >> 1);
                            int centerY = posY + by + (bh >> 1);
                            int targetX = centerX + offsetX;
                            int targetY = centerY + offsetY;
                            // Moves a linked text command (opcode 3 or 4) to follow this sprite
                            // every frame. For opcode 4 the target is shifted by its anchor flags
                            // before the linked command is written back. cmdNum equals
                            // commandIndex here, and hasTransition leaves the fields describing
                            // the linked command.
                            if (hasTransition(scriptIdx, cmdNum)) {
                                if (opcode == 4 || opcode == 3) {
                                    posX = targetX;
                                    posY = targetY;
                                    if (opcode == 4) {
                                        if ((blendFlags & 8) != 0)
                                            posX += width;
                                        else if ((blendFlags & 1) != 0)
                                            posX -= width >> 1;
                                        if ((alignFlags & 32) != 0)
                                            posY += height;
                                        else if ((alignFlags & 2) != 0)
                                            posY -= height >> 1;
                                    }
                                }
                                writeCommand(scriptIdx, commandIndex);
                            }
                            if (disabled)
                                MathUtil.clearEffect(9);
                            break;
                        case 13:
                            if (visible) {
                                MathUtil.setColor(color);
                                MathUtil.fillArc(x, y, width, height, arcStart, arcEnd);
                            }
                            break;
                        // drawList seeks the list and item scripts, so the current script and
                        // cursor are saved and restored. drawing is cleared during the list so
                        // item scripts bypass the loop routing.
                        case 15: {
                            int savedScript = scriptIndex;
                            int savedPos = readPos;
                            boolean savedDrawing = drawing;
                            drawing = false;
                            drawList();
                            drawing = savedDrawing;
                            loadScript(savedScript);
                            readPos = savedPos;
                            break;
                        }
                        case 16:
                            if (visible) {
                                int ox = originX + x0;
                                int oy = originY + y0;
                                int x1 = boxX + ox;
                                int y1 = boxY + oy;
                                int x2 = boxWidth + ox;
                                int y2 = boxHeight + oy;
                                int stepX = direction == 0 ? 0 : 1;
                                int stepY = 1 - stepX;
                                int dx = -stepX * (width >> 1);
                                int dy = -stepY * (width >> 1);
                                int edge = width - gradientPad >> 1;
                                int shade = color3;
                                // The first band steps from color3 toward color2. At its last line
                                // the shade jumps to color2 and the step is negated, so the far
                                // band starts one step below color2 and steps back down.
                                int shadeStep = edge == 0 ? 0 : (color2 - color3) / edge;
                                for (int k = 0; k < width; k++) {
                                    boolean inner = k >= edge && k < width - edge;
                                    MathUtil.setColor(inner ? color : shade);
                                    MathUtil.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
                                    if (!inner) {
                                        if (k == edge - 1) {
                                            shade = color2;
                                            shadeStep = -shadeStep;
                                        }
                                        shade += shadeStep;
                                    }
                                    dx += stepX;
                                    dy += stepY;
                                }
                            }
                            break;
                        case 18:
                            if (visible) {
                                GameScreen.saveClip();
                                try {
                                    MathUtil.setClip(x, y, width, height);
                                    String str = getString(scriptIdx, commandIndex);
                                    fonts[spriteId].measureText(str);
                                    fonts[spriteId].setPalette(paletteA);
                                    int textW = Font.textWidth;
                                    // Text that fits is centred in the box. Wider text is clipped
                                    // to the box and drawn from a moving start point.
                                    if (textW <= width) {
                                        drawText(spriteId, str, x + (width >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
                                    } else {
                                        int textX;
                                        if (!autoScroll) {
                                            textX = x + width + waveOffset;
                                        } else if (bounce) {
                                            textX = x + width + waveOffset;
                                            if (MathUtil.isPointerDown() && MathUtil.isPointerInRect(x, y, width, height)) {
                                                waveOffset += MathUtil.getPointerX() - MathUtil.getPrevPointerX();
                                            } else if (GameCore.getLanguage() == 17) {
                                                waveOffset += scrollStep;
                                            } else {
                                                waveOffset -= waveOffset > -(width >> 1) ? scrollStep << 1 : scrollStep;
                                            }
                                            if (waveOffset > 0)
                                                waveOffset -= textW + width;
                                            else if (waveOffset < -(textW + width))
                                                waveOffset = 0;
                                        } else {
                                            // Ping-pong mode in quarter pixels. With textW 100 and
                                            // width 80, the limit is -(24) << 2 = -96, so the text
                                            // start moves between x - 24 and x + 4, and the step
                                            // reverses at either end.
                                            waveOffset += scrollStep;
                                            int limit = -(textW - width + 4) << 2;
                                            if (waveOffset <= limit || waveOffset >= 16) {
                                                scrollStep = -scrollStep;
                                                waveOffset = MathUtil.clamp(limit, 16, waveOffset);
                                            }
                                            textX = x + (waveOffset / 4);
                                        }
                                        drawText(spriteId, str, textX, y + (height >> 1), Graphics.VCENTER | Graphics.LEFT);
                                        // Saves the new waveOffset and scrollStep into the command
                                        // bytes, so the marquee continues from there on the next
                                        // frame.
                                        writeCommand(scriptIdx, commandIndex);
                                    }
                                } catch (Exception ex) { }
                                GameScreen.restoreClip();
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) { }
        MathUtil.currentGraphics = target;
        GameScreen.restoreClip();
    }

    /**
     * Uses the textId decoded for the current command, so the command must have just been read. A
     * missing text becomes the literal "null" and is cached. A command with no cached string and
     * textId -1 returns null.
     */
    private static String getString(int scriptIdx, int cmdIdx) {
        String str;
        if ((str = strings[scriptIdx][cmdIdx]) == null && textId != -1) {
            if ((str = GameCore.getText(textId)) == null)
                str = "null";
            strings[scriptIdx][cmdIdx] = str;
        }
        return str;
    }

    /**
     * Runs only when the script owns no slot yet. Other opcodes are skipped by their payload size.
     * Opcode 0 and 12 commands with an animation take the first free slot, and a reversed opcode
     * 12 starts animation animId+1. When all 60 slots are taken, the command keeps drawing its
     * static frame, because findAnimSlot returns -1.
     */
    private static void prepareAnimations(int scriptIdx) {
        if (!hasAnimation(scriptIdx)) {
            int len = loadScript(scriptIdx);
            int cmdNum = 0;
            while (readPos < len) {
                readHeader(cmdNum);
                if (opcode != 0 && opcode != 12)
                    skipBytes(PAYLOAD_SIZES[opcode]);
                else {
                    readCommand(opcode);
                    if (animId != -1) {
                        int foundSlot = -1;
                        for (int i = 0; i < 60; i++) {
                            if (animSlots[i] == -1) {
                                foundSlot = i;
                                break;
                            }
                        }
                        if (foundSlot != -1) {
                            animSlots[foundSlot] = (scriptIdx << 16) | commandIndex;
                            Animator anim = animators[foundSlot];
                            anim.setSprite(sprites[spriteId]);
                            int num = animId;
                            if (opcode != 0 && reversed)
                                num++;
                            anim.setAnimation(num, phase);
                        }
                    }
                }
                cmdNum++;
            }
        }
    }

    /**
     * Linear search for the slot keyed by (script << 16) | command. It returns -1 when no slot
     * matches or the pool is not allocated.
     */
    private static final int findAnimSlot(int scriptIdx, int cmdIdx) {
        int key = (scriptIdx << 16) | cmdIdx;
        if (animSlots != null) {
            for (int i = 0; i < 60; i++) {
                if (animSlots[i] == key)
                    return i;
            }
        }
        return -1;
    }

    /**
     * A free slot holds -1, which gives 65535 here, so free slots never match a real script index.
     */
    private static final int getSlotScript(int slotIdx) { return (slotIdx >> 16) & 0xFFFF; }

    public static void setAnimSpeed(int scriptIdx, int speed) {
        for (int i = 0; i < 60; i++) {
            if (getSlotScript(animSlots[i]) == scriptIdx) {
                if (animating)
                    animators[i].setSpeed(speed);
                else
                    animators[i].setSpeed(30);
            }
        }
    }

    /**
     * Frees every slot the script owns and detaches its sprite, so the next draw or
     * prepareAnimations call builds the slots again.
     */
    public static void stopAnimations(int scriptIdx) {
        if (animSlots == null) return;
        for (int i = 0; i < 60; i++) {
            if (getSlotScript(animSlots[i]) == scriptIdx) {
                animSlots[i] = -1;
                Animator anim = animators[i];
                anim.setAnimation(-1, 1);
                anim.setSprite(null);
            }
        }
    }

    private static boolean hasAnimation(int scriptIdx) {
        for (int i = 0; i < 60; i++) {
            if (getSlotScript(animSlots[i]) == scriptIdx)
                return true;
        }
        return false;
    }

    /**
     * Always looks up the slot in script 46. A command with no animator counts as done.
     */
    public static boolean isAnimDone(int scriptIdx, int cmdIdx) {
        int slot = findAnimSlot(46, cmdIdx);
        if (slot != -1 && !animators[slot].isFinished())
            return false;
        else
            return true;
    }

    /**
     * Has no effect unless GameCore.useBackBuffer is set. A non-null surface turns on back-buffer
     * routing and caches its Graphics.
     */
    public static void setSurface(ImageWrapper surf) {
        if (GameCore.useBackBuffer) {
            surface = surf;
            drawing = surf != null;
            graphics = drawing ? surface.image.getGraphics() : null;
        }
    }

    /**
     * Finds the first opcode 11 command whose flag is set, stores its command index as the loop
     * marker and marks it. Other commands are skipped by payload size. An enabled opcode 11 at
     * command 0 leaves the marker at 0, which hasLoop treats as none.
     */
    private static void scanLoops(int scriptIdx) {
        if (loopCounts[scriptIdx] == 0) {
            int len = loadScript(scriptIdx);
            int cmdNum = 0;
            while (readPos < len) {
                readHeader(cmdNum);
                if (opcode == 11) {
                    readCommand(opcode);
                    if (enabled) {
                        loopCounts[scriptIndex] = (byte) cmdNum;
                        markLoop(scriptIndex, true);
                        return;
                    }
                } else {
                    skipBytes(PAYLOAD_SIZES[opcode]);
                }
                cmdNum++;
            }
        }
    }

    /**
     * Replaces all dirty rectangles with one 400 by 240 rectangle at the origin, so the next
     * back-buffer pass redraws the whole area.
     */
    public static void resetClip() {
        if (clipRects != null) {
            clearClips();
            addClip(0, 0, 400, 240);
        }
    }

    public static boolean hasLoop(int scriptIdx) {
        if (loopCounts[scriptIdx] != 0)
            return true;
        else
            return false;
    }

    /**
     * A mark of true makes a positive marker negative, and false makes a negative one positive. A
     * zero marker never changes.
     */
    private static void markLoop(int scriptIdx, boolean mark) {
        if (mark && loopCounts[scriptIdx] > 0 || !mark && loopCounts[scriptIdx] < 0) {
            loopCounts[scriptIdx] = (byte) -loopCounts[scriptIdx];
        }
    }

    /**
     * startScroll with no filter and wrap-around off.
     */
    public static final void queueSprite(int listScript, int listCommand, int itemScript, int cursorCommand, int itemCommand, boolean isHorizontal) {
        startScroll(listScript, listCommand, itemScript, cursorCommand, null, itemCommand, isHorizontal, false);
    }

    /**
     * Resets focus, hover and scroll, and then sizes a page from the item and list commands.
     * wrapAround is always set to false here. Horizontal lists fit listW / itemW items per row:
     * 200 / 48 gives 4. A result of 0 becomes 1, so addData never divides by zero.
     */
    public static final void startScroll(int listScript, int listCommand, int itemScript, int cursorCommand, short[] filterArr, int itemCommand, boolean isHorizontal, boolean wrap) {
        cursorIndex = -1;
        focusIndex = -1;
        hoverIndex = -1;
        listSprite = listScript;
        listIndex = listCommand;
        itemSprite = itemScript;
        cursorSprite = cursorCommand;
        horizontal = isHorizontal;
        wrapAround = false;
        filter = filterArr;
        itemIndex = itemCommand;
        scrollBase = 0;
        scrollOffset = 0;
        columnCount = 0;
        seekCommand(itemSprite, itemIndex);
        int itemW = width;
        int itemH = height;
        seekCommand(listSprite, listIndex);
        int listW = width;
        int listH = height;
        pageSize = horizontal ? listW / itemW : listH / itemH;
        if (pageSize == 0)
            pageSize = 1;
    }

    /**
     * A fresh table drops all rows. listSprite -1 makes drawList do nothing until startScroll runs
     * again.
     */
    public static final void clearData() {
        focusIndex = -1;
        hoverIndex = -1;
        listSprite = -1;
        columnCount = 0;
        dataTable = new Object[100][2];
    }

    /**
     * Looks the item up in filter, so itemNum must be within the filter's length when a filter is
     * set.
     */
    public static final boolean isSelectable(int itemNum) {
        if (filter == null)
            return true;
        if (filter[itemNum] == 1)
            return true;
        else
            return false;
    }

    /**
     * Returns the array of the first row whose pair matches both values, or null if no row
     * matches.
     */
    public static final Object getData(int scriptIdx, int cmdIdx) {
        if (dataTable == null)
            return null;
        for (int i = 0; i < dataTable.length; i++) {
            int[] pair;
            if ((pair = (int[]) dataTable[i][0]) != null && pair[0] == scriptIdx && pair[1] == cmdIdx)
                return dataTable[i][1];
        }

        return null;
    }

    /**
     * Appends a row. The first value is the item-script command that drawList changes, and the
     * second is the kind of change: kind 6 carries a String[], and every other kind a short[].
     * itemCount is replaced by this array's length, and the scroll range is recomputed. At most
     * 100 rows fit in the table.
     */
    public static final void addData(int scriptIdx, int cmdIdx, Object data) {
        int[] pair = { scriptIdx, cmdIdx };
        itemCount = cmdIdx == 6 ? ((String[]) data).length : ((short[]) data).length;
        dataTable[columnCount][0] = pair;
        dataTable[columnCount][1] = data;
        columnCount++;
        seekCommand(itemSprite, itemIndex);
        int itemW = width;
        int itemH = height;
        seekCommand(listSprite, listIndex);
        int listW = width;
        int listH = height;
        // Rows needed = ceil(itemCount / pageSize). 10 items with a page size of 4 give 3 rows,
        // and with item height 50 that is 150.
        scrollSize = (horizontal ? itemH : itemW) * ((itemCount + pageSize - 1) / pageSize);
        // Negative scroll range, capped at 0. 150 of content in a 120 tall list gives -30, and
        // content that fits gives 0.
        scrollMax = -(scrollSize - (horizontal ? listH : listW));
        scrollMax = MathUtil.min(scrollMax, 0);
    }

    /**
     * Draws every list item by reusing one item script as a template. For each item, the values
     * from each dataTable row are written into that script's commands, the cursor visibility and
     * hover frame are set, and the script is drawn at the item's slot. Marquee state is then
     * copied back into the per-item arrays.
     */
    private static void drawList() {
        if (listSprite == -1)
            return;
        GameScreen.saveClip();
        seekCommand(listSprite, listIndex);
        MathUtil.clipRect(posX, posY, width, height);
        int curX = posX;
        int curY = posY;
        int left = posX;
        int top = posY;
        int listW = width;
        int listH = height;
        // The scroll offset moves the content along the scroll axis: y for horizontal lists and x
        // for vertical ones.
        if (horizontal)
            curY += scrollOffset;
        else
            curX += scrollOffset;
        seekCommand(itemSprite, itemIndex);
        int itemW = width;
        int itemH = height;
        int row = 0;
        boolean more;
        do {
            for (int col = 0; col < itemCount; col++) {
                boolean inRange = true;
                if (horizontal) {
                    // Culls whole rows or columns that lie completely outside the list rectangle.
                    // Culled items skip the data writes and the draw, but still advance the
                    // layout.
                    if (curY > top + listH || curY + itemH < top)
                        inRange = false;
                } else {
                    if (curX > left + listW || curX + itemW < left) inRange = false;
                }
                if (inRange) {
                    for (int listCol = 0; listCol < columnCount; listCol++) {
                        int[] pair = (int[]) dataTable[listCol][0];
                        int cmd = pair[0];
                        int type = pair[1];
                        int val = 0;
                        String strVal = null;
                        Object raw = dataTable[listCol][1];
                        if (type == 6)
                            strVal = ((String[]) raw)[col];
                        else
                            val = ((short[]) raw)[col];
                        switch (type) {
                            case 0:
                                setFrameIndex(itemSprite, cmd, val);
                                break;
                            case 1:
                                setAnimation(itemSprite, cmd, val);
                                break;
                            case 2:
                                setTextId(itemSprite, cmd, val);
                                break;
                            case 3:
                                setWidth(itemSprite, cmd, val);
                                break;
                            case 4:
                                setHeight(itemSprite, cmd, val);
                                break;
                            case 5:
                                setVisible(itemSprite, cmd, val != 0);
                                break;
                            case 6:
                                setString(itemSprite, cmd, strVal);
                                break;
                            case 7:
                                updateFrame(itemSprite, cmd, val != 0);
                                break;
                            case 8:
                                setStep(itemSprite, cmd, val);
                                break;
                            case 9:
                                setSpriteId(itemSprite, cmd, val);
                                break;
                            case 10:
                                setSpeedX(itemSprite, cmd, val);
                                break;
                            case 11:
                                setEnabled(itemSprite, cmd, val != 0);
                                break;
                            case 12:
                                setAlpha(itemSprite, cmd, val);
                                break;
                            case 13:
                                seekCommand(itemSprite, cmd);
                                waveOffset = val;
                                writeCommand(itemSprite, cmd);
                                break;
                            case 14:
                                seekCommand(itemSprite, cmd);
                                scrollStep = val;
                                writeCommand(itemSprite, cmd);
                                break;
                            case 15:
                                setPosX(itemSprite, cmd, val);
                                break;
                            case 16:
                                setPosY(itemSprite, cmd, val);
                                break;
                        }
                    }
                }
                if (cursorSprite != -1) {
                    boolean highlighted = true;
                    if (filter != null && filter[col] == 0)
                        highlighted = false;
                    // The cursor command shows only for the focused or hovered item, and never for
                    // an item whose filter flag is 0.
                    boolean cursorOn = (focusIndex == col || hoverIndex == col) && highlighted;
                    setVisible(itemSprite, cursorSprite, cursorOn);
                }
                int drawX;
                int drawY;
                if (horizontal) {
                    drawX = curX + (row * itemW);
                    drawY = curY;
                    row++;
                    // Wraps to the next row once another item would overflow. With listW 200 and
                    // itemW 48, items go at 0, 48, 96 and 144, and then (4 + 1) * 48 = 240 > 200
                    // starts a new row, matching a page size of 4.
                    if ((row + 1) * itemW > listW) {
                        row = 0;
                        curY += itemH;
                    }
                } else {
                    drawX = curX;
                    drawY = curY + (row * itemH);
                    row++;
                    if ((row + 1) * itemH > listH) {
                        row = 0;
                        curX += itemW;
                    }
                }
                if (inRange) {
                    int savedAnim = -1;
                    // The hovered item temporarily gets the cursorIndex command in its reversed
                    // state, which is switched back right after the draw so other items are
                    // unaffected.
                    boolean hasAnimOverride = hoverIndex == col && cursorIndex != -1;
                    if (hasAnimOverride) {
                        savedAnim = cursorIndex;
                        updateFrame(itemSprite, savedAnim, true);
                    }
                    drawScript(MathUtil.currentGraphics, itemSprite, drawX, drawY);
                    if (hasAnimOverride)
                        updateFrame(itemSprite, savedAnim, false);
                    // Kinds 13 and 14 copy the item script's marquee offset and step back into
                    // that item's array, so each item keeps its own scroll state even though all
                    // items share one command.
                    for (int cmdCol = 0; cmdCol < columnCount; cmdCol++) {
                        int[] pair = (int[]) dataTable[cmdCol][0];
                        int cmdType = pair[1];
                        int cmd = pair[0];
                        Object arr = dataTable[cmdCol][1];
                        switch (cmdType) {
                            case 13:
                                seekCommand(itemSprite, cmd);
                                ((short[]) arr)[col] = (short) waveOffset;
                                break;
                            case 14:
                                seekCommand(itemSprite, cmd);
                                ((short[]) arr)[col] = (short) scrollStep;
                                break;
                        }
                    }
                }
            }
            // When wrapAround is set, the whole item sequence is repeated until the layout passes
            // the end of the list rectangle. Otherwise there is a single pass.
            if (wrapAround) {
                seekCommand(listSprite, listIndex);
                if (horizontal)
                    more = curY < height + posY;
                else
                    more = curX < width + posX;
            } else {
                more = false;
            }
        } while (more);
        GameScreen.restoreClip();
    }

    void reset() { }

    /**
     * Appends one rectangle at clipCount and writes the -1 terminator into the next width slot
     * when it fits.
     */
    private static void addClip(int x, int y, int w, int h) {
        int idx = clipCount;
        clipRects[idx] = (short) x;
        clipRects[idx + 1] = (short) y;
        clipRects[idx + 2] = (short) w;
        clipRects[idx + 3] = (short) h;
        idx += 4;
        if (idx + 2 < clipRects.length)
            clipRects[idx + 2] = -1;
        clipCount = idx;
    }

    /**
     * Putting the terminator in the first width slot empties the list, and hasClips then returns
     * false.
     */
    static void clearClips() {
        clipCount = 0;
        clipRects[2] = -1;
    }

    static boolean hasClips() {
        if (clipRects != null && clipRects[2] != -1)
            return true;
        else
            return false;
    }

    static void drawText(int fontIdx, String text, int x, int y, int align) {
        fonts[fontIdx].drawString(MathUtil.currentGraphics, text, x, y, align);
    }

    private static void drawTextWrapped(int fontIdx, String text, short[] lines, int x, int y, int startLine, int numLines, int align, int spacing) {
        fonts[fontIdx].drawWrapped(MathUtil.currentGraphics, text, lines, x, y, startLine, numLines, align, spacing);
    }

    /**
     * Always uses font 0, x 200, centre anchor and all lines.
     */
    static void drawTextLine(int fontIdx, String text, short[] lines, int y) {
        drawTextWrapped(0, text, lines, 200, y, 0, -1, Graphics.HCENTER, -1);
    }
}
