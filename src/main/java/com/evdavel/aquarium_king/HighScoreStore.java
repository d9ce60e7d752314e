/*
 * Keeps four name strings in a record store, each written as a UTF string in its own record. The
 * constructor opens or creates the store and seeds it on first use. After that, getNames reads all
 * entries, setRecord overwrites one, and close should be the last call.
 */
package com.evdavel.aquarium_king;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class HighScoreStore {
    //the reference to the record store

    private RecordStore store = null;
    RecordEnumeration enumeration = null;

    /**
     * Any failure here is swallowed, which leaves store null; later calls then fail inside their
     * own catch blocks and do nothing.
     */
    public HighScoreStore() {
        try {
            //open the RecordStore
            store = RecordStore.openRecordStore("carRacing", true);
            // This enumeration is only used to test whether the store is empty.
            enumeration = store.enumerateRecords(null, null, true);
            //if no records, initialize with dummy value
            if (!enumeration.hasNextElement()) {
                // Seeds four placeholder entries so that record ids 1 to 4 exist on a fresh store
                // for setRecord and getNames.
                addRecord("000");
                addRecord("000");
                addRecord("000");
                addRecord("000");
            }
        } catch (Exception e) {
        }
    }

    public String[] getNames() {
        String names[] = new String[4];
        int i = 0;
        try {
            // The loop only counts records; each name is read by id i + 1, so it relies on ids
            // running from 1 upward. With a fifth record, the write past the array throws and is
            // caught, returning the first four, and any failure leaves the remaining slots null.
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                enumeration.nextRecord();
                ByteArrayInputStream bis = new ByteArrayInputStream(store.getRecord(i + 1));
                names[i] = new DataInputStream(bis).readUTF();
                i++;
            }
        } catch (Exception e) {
        }
        return names;
    }
    //update the name of the ith high score

    public void setRecord(String name, int i) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            dos.writeUTF(name);
            byte[] data = bos.toByteArray();
            // Record ids start at 1, so i here is a record id, not the zero-based index used in
            // getNames.
            store.setRecord(i, data, 0, data.length);

            bos.close();
            dos.flush();
        } catch (Exception e) {
        }
    }
    //add a new record to the high score

    public void addRecord(String name) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(name);
            byte[] data = bos.toByteArray();
            store.addRecord(data, 0, data.length);
            bos.close();
            dos.flush();
        } catch (Exception e) {
        }
    }

    //close the RMS
    public void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
