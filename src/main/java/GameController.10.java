/*
 * Keeps player progress and audio state in static fields on a full-screen game canvas. saveData
 * packs the progress fields into one fixed-layout byte record and writes it to the "QPUC" record
 * store, overwriting record 1 when one exists. resetPlayerData zeroes the same fields and saves
 * them. Audio uses a single MIDI Player built from preloaded byte streams; ensureCurrent closes it
 * and sets currentTrack to -1, so the next playTrack rebuilds it, and pause relies on this.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStoreException;

public final class GameController extends GameCanvas {

    // ================== 构造 / 生命周期 ==================

    GameController(Object context, Object onFinishCallback) {
        super(context, onFinishCallback);
        ((Canvas) instance).setFullScreenMode(true);
    }

    protected final void resume() {
        super.resume();
        needsRedraw = true;
    }

    protected final void pause() {
        // Closing the player here means a later playTrack call always creates a fresh Player, even
        // for the same track.
        ensureCurrent();
        paused = true;
    }

    protected final void releaseMemory() {
        super.releaseMemory();
    }

    // ================== 存档 / 读档 ==================

    private static void saveData() throws Exception {
        byte[] record = new byte[SaveLayout.recordSize];

        // Byte 0 holds the name length and the name bytes start at offset 1, while the avatar byte
        // sits at offset 5.
        writeByte(record, 0, (byte) playerName.length());
        writeBytes(record, 1, playerName.getBytes());

        writeByte(record, 5, (byte) selectedAvatar);

        // gold: uint32 小端存储在 record[6..9]
        record[6]  = (byte) gold;
        // Little-endian order, lowest byte first: gold 0x01020304 gives record[6..9] = 04 03 02
        // 01.
        record[7]  = (byte) (gold >>> 8);
        record[8]  = (byte) (gold >>> 16);
        record[9]  = (byte) (gold >>> 24);

        // Each one-byte cast keeps only the low 8 bits, so a value of 300 is stored as 44.
        writeByte(record, 10, (byte) bestRecord);
        writeByte(record, 11, (byte) maxLevel);
        writeByte(record, 12, (byte) playerStartLevel);
        writeByte(record, 13, (byte) curLevel);
        writeByte(record, 14, (byte) loseCount);
        writeBytes(record, 15, checksum);

        writeByte(record, SaveLayout.hasSaveOffset,
                (byte) (hasSave ? 1 : 0));
        writeByte(record, SaveLayout.inputLockOffset,
                (byte) (inputLocked ? 1 : 0));

        String storeName = "QPUC";
        try {
            // Record ID 1 is the first ID a new store hands out, so overwriting it keeps the save
            // to a single record.
            openRecordStore(storeName);
            // 已有记录则覆盖第 1 条，否则新增
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, record, 0, record.length);
            } else {
                recordStore.addRecord(record, 0, record.length);
            }
        } catch (RecordStoreException e) {
        }
        // Runs after any RecordStoreException has been swallowed, so the store is closed even when
        // the write fails.
        closeRecordStore();

        hasName = playerName.length() > 0;

        StringBuffer sb = new StringBuffer();
        sb.append("name:[").append(playerName).append("]");
        sb.append("selectAvatar:").append(selectedAvatar);
        sb.append("playerGold:").append(gold);
        sb.append("playerBestRecord:").append(bestRecord);
        sb.append("playerMaxLevel:").append(maxLevel);
        sb.append("playerStartLevel:").append(playerStartLevel);
        sb.append("playerCurLevel:").append(curLevel);
        sb.append("playerLoseNum:").append(loseCount);
        sb.append("playerIsPlaying:").append(hasSave);
    }

    private static void resetPlayerData() throws Exception {
        playerName = "";
        selectedAvatar = 0;
        gold = 0;
        bestRecord = 0;
        maxLevel = 0;
        playerStartLevel = 0;
        curLevel = 0;
        loseCount = 0;
        hasSave = false;

        saveData();

        hasName = false;
    }

    // ================== 音频管理 ==================

    private static void playTrack(int track) {
        // Does nothing when the streams are not loaded or music is off.
        if (midiTracks == null) return;
        if (!musicEnabled) return;

        // Tracks 4 and 5 close the player first, which sets currentTrack to -1, so they always
        // restart from the beginning instead of resuming.
        if (track == 4 || track == 5) {
            ensureCurrent();
        }
        try {
            if (track != currentTrack) {
                ensureCurrent();

                // Rewinds the shared stream so the new Player reads the MIDI data from its start.
                midiTracks[track].reset();
                midiPlayer = Manager.createPlayer(
                        midiTracks[track], "audio/midi");
                midiPlayer.realize();
                midiPlayer.prefetch();
            }
            // When the track is unchanged, this resumes the existing player without rebuilding it.
            midiPlayer.start();
            currentTrack = track;
        } catch (Exception ignored) {
        }
    }

    static final void ensureCurrent() {
        if (midiPlayer != null) {
            try {
                midiPlayer.close();
            } catch (Exception ignored) {
            }
            midiPlayer = null;
        }
        currentTrack = -1;
    }


    // ================== 字段 ==================

    static final int smallGap = (20 * ScreenInfo.defaultHeight / 160 + 1) / 2 - 2;

    /**
     * Integer division truncates toward zero: a defaultWidth of 120 gives (-35 + 1) / 2 = -17.
     */
    private static int titleOffsetY = (-35 * ScreenInfo.defaultWidth / 120 + 1) / 2;

    /**
     * Stored as a 0 or 1 flag at SaveLayout.inputLockOffset.
     */
    private static boolean inputLocked = false;

    private static int activeColumn;

    private static int counter;

    private static boolean needsRedraw = false;

    // ---------------- 玩家相关 ----------------
    private static int selectedAvatar = 0;

    /** 玩家名称 */
    private static String playerName;

    /**
     * Written into the save record starting at offset 15.
     */
    static byte[] checksum;

    /** 玩家名称是否非空 */
    private static boolean hasName;

    /** 金币数量 */
    private static int gold;

    private static int bestRecord;

    private static int maxLevel;

    private static int playerStartLevel;

    private static int curLevel;

    private static int loseCount;

    /** 游戏是否进行中 */
    private static boolean hasSave;

    // ---------------- 音频 ----------------
    private static boolean musicEnabled;

    /** 当前 MIDI 播放器 */
    private static Player midiPlayer;

    /** 当前 MIDI track id */
    private static int currentTrack;

    /** 全部 MIDI 流 */
    private static ByteArrayInputStream[] midiTracks;

}
