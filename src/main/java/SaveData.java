/*
 * Keeps game progress in MIDP record stores: a best score per level, level unlock flags, a list of
 * scores with names, a theme value and a theme setting. Each load method opens its named store,
 * creating it if absent. On first use it fills the store with default records; otherwise it reads
 * record i+1 into array slot i, then sets a loaded flag so later loads skip the reading. The
 * static arrays are an in-memory cache shared by every caller. The constructor runs all five
 * loads, and the save methods then write through the store fields left open by those loads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveData {
    /**
     * Sets both the number of per-level records and the size of the per-level arrays, so levels
     * are indexed 0..50 and stored as record IDs 1..51.
     */
    private static int levelCount = 51;
    static int themeCount = 3;
    private static int settingCount = 3;
    private static int scoreCount = 11;
    /**
     * Cached best score per level; 0 means no score has been stored yet, which saveHighScore
     * treats as a special case.
     */
    private static short[] levelScores = new short[levelCount];
    /**
     * Sized by levelCount, but loadTopFive fills only the first scoreCount (11) slots.
     */
    private static int[] topScores = new int[levelCount];
    private static int[] themeValues = new int[themeCount];
    private static int[] themeSettings = new int[settingCount];
    private static boolean[] levelUnlocked = new boolean[levelCount];
    /**
     * Filled only from stored records; with a new store the entries stay null.
     */
    private static String[] topNames = new String[scoreCount];
    /**
     * Opened by the load methods and used directly by the save methods, which do not open them.
     */
    private static RecordStore highScoreStore, levelLockStore, topFiveStore, themeStore, settingStore;
    /**
     * Once a flag is true, the matching load still opens its store but returns before reading, so
     * the cached array is not overwritten.
     */
    private static boolean highScoresLoaded, levelLockLoaded, topFiveLoaded, themeLoaded, settingLoaded;

    
    /**
     * Loads every store into the static cache; because all the state is static, a second instance
     * adds only another open of each store.
     */
    public SaveData() {
        loadThemeValue();
        loadHighScores();
        loadLevelLock();
        loadTopFive();
        loadThemeSetting();
    }

    /**
     * Each record holds one boolean written by DataOutputStream (one byte); a new store gets
     * levelCount records that all start as false.
     */
    private static void loadLevelLock() {
        try {
            levelLockStore = RecordStore.openRecordStore("Levellock", true);
            // The open happens before this check, so even a repeat call returns with the store
            // open.
            if (levelLockLoaded) return;

            if (levelLockStore.getNumRecords() == 0) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                byte[] temp;
                
                try {
                    try {
                        dos.writeBoolean(false);
                        // The byte array is taken before close; it is the same default record
                        // added for every level.
                        temp = bos.toByteArray();
                        dos.close();
                    } catch (IOException e) {
                        // Turns the stream failure into the store exception so the outer catch
                        // below handles both cases the same way.
                        throw new RecordStoreException();
                    }

                    for (int i = 0; i < levelCount; i++) {
                        levelLockStore.addRecord(temp, 0, temp.length);
                    }
                } catch (RecordStoreException e) {
                    // On a failed fill the store is closed, but the loaded flag below is still set
                    // and the array keeps its false defaults.
                    levelLockStore.closeRecordStore();
                }
            } else {
                // RMS record IDs start at 1, so record i+1 holds level i; this holds only while
                // the records stay in the order they were added.
                for (int i = 0; i < levelCount; i++) {
                    byte[] buf;
                    // A record with no data yields null and is skipped, leaving that level locked
                    // in the cache.
                    if ((buf = levelLockStore.getRecord(i + 1)) != null) {
                        try {
                            ByteArrayInputStream bis = new ByteArrayInputStream(buf);
                            DataInputStream dis = new DataInputStream(bis);

                            levelUnlocked[i] = dis.readBoolean();
                            dis.close();
                        } catch (IOException ex) {
                        }
                    }
                }
            }
            // Not reached if opening or reading throws RecordStoreException, so a later call tries
            // the whole load again.
            levelLockLoaded = true;
        } catch (RecordStoreException rs) {
        }
    }

    /**
     * Records are a short score followed by a UTF name; the default record is a zero score and an
     * empty name, which is 4 bytes.
     */
    private static void loadHighScores() {
        try {
            highScoreStore = RecordStore.openRecordStore("HighScores", true);
            if (highScoresLoaded) return;
            
            if (highScoreStore.getNumRecords() == 0) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                byte[] temp;
                
                try {
                    try {
                        dos.writeShort(0);
                        dos.writeUTF("");
                        temp = bos.toByteArray();
                        dos.close();
                    } catch (IOException e) {
                        throw new RecordStoreException();
                    }

                    for (int i = 0; i < levelCount; i++) {
                        highScoreStore.addRecord(temp, 0, temp.length);
                    }
                } catch (RecordStoreException e) {
                    // Unlike the other loads, this path also clears the field, so saveHighScore
                    // cannot then reach the store.
                    closeHighScoreStore();
                }
            } else {
                for (int i = 0; i < levelCount; i++) {
                    byte[] buf;
                    if ((buf = highScoreStore.getRecord(i + 1)) != null) {
                        try {
                            ByteArrayInputStream bis = new ByteArrayInputStream(buf);
                            DataInputStream dis = new DataInputStream(bis);

                            // Only the score is read back; the stored name is not cached.
                            levelScores[i] = dis.readShort();
                            dis.close();
                        } catch (IOException e) {}
                    }
                }
            }
            highScoresLoaded = true;
        } catch (RecordStoreException rs) {
        }
    }

    /**
     * Records are an int score followed by a UTF name, 6 bytes for the default; scoreCount records
     * are created and read.
     */
    private static void loadTopFive() {
        try {
            topFiveStore = RecordStore.openRecordStore("TopFiveScore", true);
            if (topFiveLoaded) return;
            
            if (topFiveStore.getNumRecords() == 0) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                byte[] temp;

                try {
                    try {
                        dos.writeInt(0);
                        dos.writeUTF("");
                        temp = bos.toByteArray();
                        dos.close();
                    } catch (IOException e) {
                        throw new RecordStoreException();
                    }

                    for (int i = 0; i < scoreCount; i++) {
                        topFiveStore.addRecord(temp, 0, temp.length);
                    }
                } catch (RecordStoreException e) {
                    topFiveStore.closeRecordStore();
                }
            } else {
                for (int i = 0; i < scoreCount; i++) {
                    byte[] buf;
                    if ((buf = topFiveStore.getRecord(i + 1)) != null) {
                        try {
                            ByteArrayInputStream bis = new ByteArrayInputStream(buf);
                            DataInputStream dis = new DataInputStream(bis);

                            // Both fields come from one record; if readUTF fails, the score is
                            // already set but the name keeps its earlier value.
                            topScores[i] = dis.readInt();
                            topNames[i] = dis.readUTF();
                            dis.close();
                        } catch (IOException ex) {}
                    }
                }
            }
            topFiveLoaded = true;
        } catch (RecordStoreException rs) {
        }
    }

    /**
     * Closes the store and clears the field; a failed close is ignored and the field is still
     * cleared.
     */
    private static void closeHighScoreStore() {
        if (highScoreStore != null) {
            try {
                highScoreStore.closeRecordStore();
            } catch (RecordStoreException ignored) {}
            highScoreStore = null;
        }
    }

    private static void closeLevelLockStore() {
        if (levelLockStore != null) {
            try {
                levelLockStore.closeRecordStore();
            } catch (RecordStoreException ignored) {}
            levelLockStore = null;
        }
    }

    /**
     * The record always gets true, whatever isUnlocked holds, and record levelNumber+1 matches the
     * indexing used by loadLevelLock.
     */
    public static void unlockLevel(int levelNumber, boolean isUnlocked) {
        try {
            ByteArrayOutputStream out;
            byte[] data;
            {
                try {
                    out = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(out);
                    dos.writeBoolean(true);
                    data = out.toByteArray();
                    dos.close();
                } catch (IOException os) {
                    throw new RecordStoreException();
                }
            }

            levelLockStore.setRecord(levelNumber + 1,data, 0, data.length);
        } catch (RecordStoreException e) {}
        // Runs even when the write failed, so the cache can show a level unlocked that the store
        // does not.
        levelUnlocked[levelNumber] = true;
    }
    
    /**
     * A level's first score is stored whenever it is at least 0; after that, a score replaces the
     * stored one only if it is lower. For example, stored 0 and newScore 120 stores 120; then 90
     * replaces it, but 150 does not.
     */
    static void saveHighScore(int levelNumber, int newScore, String playerName) {
        // The same short is written and cached, so scores outside the short range wrap: 40000
        // becomes -25536.
        if (levelScores[levelNumber] == 0) {
            if (newScore >= levelScores[levelNumber]) {
            try {
                ByteArrayOutputStream out;
                byte[] data;
                {
                    try {
                        out = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(out);
                        dos.writeShort(newScore);
                        dos.writeUTF(playerName);
                        data = out.toByteArray();
                        dos.close();
                    } catch (IOException os) {
                        throw new RecordStoreException();
                    }
                }

                highScoreStore.setRecord(levelNumber + 1, data, 0, data.length);
            } catch (RecordStoreException e) {}
            levelScores[levelNumber] = (short)newScore;
            }
        } else {
            if (newScore < levelScores[levelNumber]) {
                try {
                    ByteArrayOutputStream out;
                    byte[] data;
                    {
                        try {
                            out = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(out);
                            dos.writeShort(newScore);
                            dos.writeUTF(playerName);
                            data = out.toByteArray();
                            dos.close();
                        } catch (IOException os) {
                            throw new RecordStoreException();
                        }
                    }

                    highScoreStore.setRecord(levelNumber + 1, data, 0, data.length);
                } catch (RecordStoreException e) {}
                levelScores[levelNumber] = (short)newScore;
            }
        }
    }

    /**
     * When the cache is not yet loaded, the store is opened, read, and closed again; the stored
     * flag then drives later calls.
     */
    static boolean isLevelUnlocked(int levelNumber) {
        if (!levelLockLoaded) {
            loadLevelLock();
            closeLevelLockStore();
        }
        return levelUnlocked[levelNumber];
    }
    
    /**
     * Returns 0 for a level that has never been scored or whose record could not be read.
     */
    static short getHighScore(int levelNumber) {
        if (!highScoresLoaded) {
            loadHighScores();
            closeHighScoreStore();
        }
        return levelScores[levelNumber];
    }

    /**
     * themeIndex is not used: the value always goes to record 1 and is cached in slot 0, which is
     * the only slot getThemeValue returns.
     */
    public static void saveThemeValue(int themeIndex, int value) {
        try {
            ByteArrayOutputStream out;
            byte[] data;
            {
                try {
                    out = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(out);
                    dos.writeInt(value);
                    data = out.toByteArray();
                    dos.close();
                } catch (IOException os) {
                    throw new RecordStoreException();
                }
            }

            themeStore.setRecord(1,data, 0, data.length);
        } catch (RecordStoreException e) {}
        themeValues[0] = value;
    }

    /**
     * Loads on first use but leaves the store open, unlike the level lock and high score getters.
     */
    static int getThemeValue(int themeIndex) {
        if (!themeLoaded) {
            loadThemeValue();
        }
        return themeValues[0];
    }
    
    /**
     * The default record is a single int 0 (4 bytes); reading covers records 1..themeCount into
     * themeValues.
     */
    private static void loadThemeValue() {
        try {
            themeStore = RecordStore.openRecordStore("themevalue", true);
            if (themeLoaded) return;

            if (themeStore.getNumRecords() == 0) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                byte[] temp;

                try {
                    try {
                        dos.writeInt(0);
                        temp = bos.toByteArray();
                        dos.close();
                    } catch (IOException e) {
                        throw new RecordStoreException();
                    }

                    for (int i = 0; i < levelCount; i++) {
                        themeStore.addRecord(temp, 0, temp.length);
                    }
                } catch (RecordStoreException e) {
                    themeStore.closeRecordStore();
                }
            } else {
                for (int i = 0; i < themeCount; i++) {
                    byte[] buf;
                    if ((buf = themeStore.getRecord(i + 1)) != null) {
                        try {
                            ByteArrayInputStream bis = new ByteArrayInputStream(buf);
                            DataInputStream dis = new DataInputStream(bis);

                            themeValues[i] = dis.readInt();
                            dis.close();
                        } catch (IOException e) {}
                    }
                }
            }
            themeLoaded = true;
        } catch (RecordStoreException rs) {}
    }

    /**
     * settingIndex is not used: the value always goes to record 1 of the setting store and is
     * cached in slot 0.
     */
    public static void saveThemeSetting(int settingIndex, int value) {
        try {
            ByteArrayOutputStream out;
            byte[] data;
            {
                try {
                    out = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(out);
                    dos.writeInt(value);
                    data = out.toByteArray();
                    dos.close();
                } catch (IOException os) {
                    throw new RecordStoreException();
                }
            }

            settingStore.setRecord(1,data, 0, data.length);
        } catch (RecordStoreException e) {}
        themeSettings[0] = value;
    }

    /**
     * Always returns slot 0, loading the store first when needed; the store stays open afterwards.
     */
    static int getThemeSetting(int settingIndex) {
        if (!settingLoaded) {
            loadThemeSetting();
        }
        return themeSettings[0];
    }
    
    /**
     * Same pattern as loadThemeValue but for its own store; reading fills themeSettings from
     * records 1..settingCount.
     */
    private static void loadThemeSetting() {
        try {
            settingStore = RecordStore.openRecordStore("setthemevalue", true);
            if (settingLoaded) return;

            if (settingStore.getNumRecords() == 0) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                byte[] temp;

                try {
                    try {
                        dos.writeInt(0);
                        temp = bos.toByteArray();
                        dos.close();
                    } catch (IOException e) {
                        throw new RecordStoreException();
                    }

                    for (int i = 0; i < levelCount; i++) {
                        settingStore.addRecord(temp, 0, temp.length);
                    }
                } catch (RecordStoreException e) {
                    settingStore.closeRecordStore();
                }
            } else {
                for (int i = 0; i < settingCount; i++) {
                    byte[] buf;
                    if ((buf = settingStore.getRecord(i + 1)) != null) {
                        try {
                            ByteArrayInputStream bis = new ByteArrayInputStream(buf);
                            DataInputStream dis = new DataInputStream(bis);

                            themeSettings[i] = dis.readInt();
                            dis.close();
                        } catch (IOException e) {}
                    }
                }
            }
            settingLoaded = true;
        } catch (RecordStoreException rs) {}
    }
    
}
