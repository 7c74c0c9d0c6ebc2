/*
 * Stand-in for the Coral engine's resource manager (not the original engine). It loads
 * images of the archive folder of the MIDlet jar in a background thread ("/x/<id>.png";
 * an id without a file is a group whose images are "/x/<group>/<id>.png"), loads the
 * text table of the chosen language (pseudo-id 0xFFFFFFFF00000001, "/x/text<language>.txt",
 * one UTF-8 line per text id) and reads and writes the phone's record stores.
 */
package Coral.Util;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Resources implements Runnable {
    public int status;
    public int language;
    private String archive = "x";
    private long[] keys = new long[64];
    private Image[] values = new Image[64];
    private long[] groups = new long[64];
    private int count;
    private long[] queue;
    private int done;

    public void init(int archiveSize, int entries, int chunkSize, String name) {
        archive = name;
        keys = new long[entries];
        values = new Image[entries];
        groups = new long[entries];
        count = 0;
    }

    public synchronized void load(long[] ids) {
        queue = ids;
        done = 0;
        status = 1;
        new Thread(this).start();
    }

    public void run() {
        for (int i = 0; i < queue.length; i++) {
            long id = queue[i];
            if (id >>> 32 == 0xFFFFFFFFL) {
                if ((int) id == 1) {
                    loadTexts();
                }
            } else if (find(id, 0) < 0) {
                Image image = null;
                try {
                    image = Image.createImage("/" + archive + "/" + id + ".png");
                } catch (IOException e) {
                }
                put(id, 0, image);
            }
            done = i + 1;
        }
        status = 2;
    }

    private void loadTexts() {
        Resource file = new Resource("/" + archive + "/text" + language + ".txt");
        String text;
        try {
            text = new String(file.data, "UTF-8");
        } catch (IOException e) {
            text = new String(file.data);
        }
        ByteString[] texts = new ByteString[file.data.length / 2 + 1];
        int n = 0;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                if (i == text.length() && i == start) {
                    break;
                }
                byte[] latin = new byte[i - start];
                for (int k = start; k < i; k++) {
                    latin[k - start] = (byte) text.charAt(k);
                }
                texts[n++] = new ByteString(latin, 0, latin.length);
                start = i + 1;
            }
        }
        ByteString[] entries = new ByteString[n];
        System.arraycopy(texts, 0, entries, 0, n);
        TextTable.entries = entries;
    }

    private synchronized int find(long id, long group) {
        for (int i = 0; i < count; i++) {
            if (keys[i] == id && groups[i] == group) {
                return i;
            }
        }
        return -1;
    }

    private synchronized void put(long id, long group, Image image) {
        if (count < keys.length) {
            keys[count] = id;
            groups[count] = group;
            values[count++] = image;
        }
    }

    public synchronized void unload(long[] ids) {
        for (int k = 0; k < ids.length; k++) {
            for (int i = count - 1; i >= 0; i--) {
                if (keys[i] == ids[k] || groups[i] == ids[k]) {
                    count--;
                    keys[i] = keys[count];
                    groups[i] = groups[count];
                    values[i] = values[count];
                    values[count] = null;
                }
            }
        }
    }

    public Image get(long id) {
        int i = find(id, 0);
        return i < 0 ? null : values[i];
    }

    public Image get(long group, long id) {
        if (find(group, 0) < 0) {
            return null;
        }
        int i = find(id, group);
        if (i >= 0) {
            return values[i];
        }
        Image image = null;
        try {
            image = Image.createImage("/" + archive + "/" + group + "/" + id + ".png");
        } catch (IOException e) {
        }
        put(id, group, image);
        return image;
    }

    public int progress() {
        return queue == null || queue.length == 0 ? 100 : done * 100 / queue.length;
    }

    public void writeRecord(String name, byte[] data) throws IOException {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
    }

    public static byte[] readRecord(String name) throws IOException {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(store.getNextRecordID() - 1);
            store.closeRecordStore();
            return data;
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
    }

    public static boolean hasRecord(String name) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }
}
