package com.dalvato.sync.client.dao.file;

import android.content.Context;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.engine.engineclient.BPersistentObject;
import com.dalvato.sync.client.engine.engineclient.IPersistenceManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File based persistence Manager for information records
 *
 */
public class BPersistenceManager implements IPersistenceManager {

    /**
     * Context used to access the files
     */
    private Context _context;

    /**
     * Constructor
     */
    public BPersistenceManager(Object a_Parameter) {
        // WARING : cast exception could occur
        _context = (Context) a_Parameter;
    }

    /**
     * Load the BPerisistentObject from persistence
     */
    public void load(BPersistentObject a_PersistentObject) {

        // Each object is stored in a private app file named by its getObjectId().
        FileInputStream fInputstream = null;
        DataInputStream dInputstream = null;

        if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("load infos for " + a_PersistentObject.getObjectId());
        }

        // open file and load data
        try {
            // openFileInput throws when the file is absent, so a missing record goes through the
            // catch and the defaults, not the null branch.
            fInputstream = _context.openFileInput(a_PersistentObject.getObjectId());

            // EMPTY OBJECT
            if (fInputstream == null) {
                if (AppConfig.DEBUG) {
                    AndroidDBLogger.debug("No record found for recordStore " + a_PersistentObject.getObjectId());
                }

                // RECORD NOT FOUND IN RECORDSTORE
            } else {
                dInputstream = new DataInputStream(fInputstream);

                // Read infos from file
                a_PersistentObject.readInfosFromInputStream(dInputstream);

                // close stream
                fInputstream.close();
            }

            // Reached also when the stream was null, so that case counts as a successful load with
            // no data read.
            a_PersistentObject.setLoadedSuccesfully(true);
        } catch (Exception e) {
            // Infos could not be read
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("Can not get infos for " + this.getClass().getName() + ":" + e.getMessage());
                AndroidDBLogger.debug("RecordStoreException => deleteSettings()  " + a_PersistentObject.getObjectId());
            }

            // in case of failure load, fall back to the default values
            a_PersistentObject.setDefaultValues();

            // Any read failure, including a partly read file, resets to defaults and reports the
            // load as unsuccessful.
            a_PersistentObject.setLoadedSuccesfully(false);
        } finally {
            // Dont forget to close input stream
            if (dInputstream != null) {
                try {
                    dInputstream.close();
                } catch (IOException e) {
                    if (AppConfig.DEBUG) {
                        AndroidDBLogger.debug("IOException: can not close inpuStream");
                    }
                }
            }
        }
    }

    /**
     * Save the infos into persistent manager
     */
    public void save(BPersistentObject a_PersistentObject) {

        FileOutputStream fOutStream = null;
        DataOutputStream dataOutputStream = null;

        if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("save() " + a_PersistentObject.getObjectId());
        }
        // write only when the infos have changed
        if (a_PersistentObject.hasChanged()) {
            try {
                // Open or create file record
                fOutStream = _context.openFileOutput(a_PersistentObject.getObjectId(), Context.MODE_PRIVATE);

                dataOutputStream = new DataOutputStream(fOutStream);

                // Write infos to output stream.
                a_PersistentObject.writeInfosToOutputStream(dataOutputStream);

                // infos have been saved
                if (AppConfig.DEBUG) {
                    AndroidDBLogger.debug("Infos saved");
                }

                // Cleared only after a complete write; on failure the flag stays set so a later
                // save retries.
                a_PersistentObject.setHasChanged(false);
            } catch (Exception e) {
                if (AppConfig.DEBUG) {
                    AndroidDBLogger.debug("Can not save " + a_PersistentObject.getObjectId() + ":" + e.getMessage());
                    AndroidDBLogger.debug(e);
                }
            } finally {
                // The file stream is closed before its DataOutputStream wrapper, so any bytes
                // still buffered in the wrapper at that point are not written to the file.
                if (fOutStream != null) {
                    try {
                        fOutStream.close();
                    } catch (IOException e) {
                        if (AppConfig.DEBUG) {
                            AndroidDBLogger.debug("IOException: can not close ByteArrayOutputStream ");
                        }
                    }
                }
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.close();
                    } catch (IOException e) {
                        if (AppConfig.DEBUG) {
                            AndroidDBLogger.debug("IOException: can not close DataOutputStream ");
                        }
                    }
                }
            }
        } else {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("No need to save infos " + a_PersistentObject.getObjectId() + ", they haven't changed");
            }
        }
    }

    /**
     * Delete all information related to the object
     */
    public void clean(BPersistentObject a_PersistentObject) {
        // Only the object's file is removed; its in-memory state and change flag are left as they
        // are.
        _context.deleteFile(a_PersistentObject.getObjectId());
    }

    /**
     * Check if a record exists for this object
     */
    public boolean alreadyExist(BPersistentObject a_PersistentObject) {

        String[] fileNames = null;
        boolean result = false;

        // Get file list for current context
        fileNames = _context.fileList();

        if (fileNames != null) {
            for (int i = 0; i < fileNames.length; i++) {
                // Exact, case-sensitive name match against the app's private files.
                if (fileNames[i] != null && fileNames[i].equals(a_PersistentObject.getObjectId())) {
                    // We have a file corresponding to the object
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Always 0, whatever is stored.
     */
    @Override
    public int getSize(BPersistentObject persistentObject) {
        // Not implemented
        return 0;
    }

}
