/*
 * Reads and writes a relay's cached bytes in one file, named cacheName and placed under the relay
 * cache folder. Each access first calls resolvePath, which fills the path lazily from
 * RelayHandler.getRelayDir, and then runs under lock. getFileLength returns -1 for a missing file,
 * and both methods compare positions against it. A read beyond that length returns null, and a
 * write not at 0 or at the end is refused. A write at 0 deletes the old file and starts it again,
 * so a cache is rebuilt from 0 and then appended to in order.
 */
package app.relay;

import com.samsung.android.upnp.common.ErrorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import allshare.error.ErrorCode;
import app.support.Logger;

/**
 * File-backed cache under the relay cache folder. Writes start at 0 and only append; reads may
 * start at any cached position. lock serializes reads and writes.
 */
public class RelayCache {
    public final Object lock = new Object();
    public String path;
    public String cacheName;
    public final static Logger LOG = Logger.create("MrcpRelayCache", "UPNP");

    public RelayCache(String fName) {
        this.cacheName = fName;
    }

    /**
     * Only fills path when it is null or empty, so a path set earlier is kept.
     */
    public void resolvePath() {
        if (this.path == null || this.path.isEmpty()) {
            this.path = RelayHandler.getRelayDir() + "/cache/" + this.cacheName;
        }

    }

    /**
     * Returns -1 both when path is null and when the file does not exist. That -1 feeds the
     * position checks in the read and write methods.
     */
    public long getFileLength() {
        if (this.path == null) {
            LOG.log("getFileLength", "Relay file path is null!");
            return -1L;
        } else {
            File file = this.getRelayFile();
            if (file != null && file.exists()) {
                return file.length();
            } else {
                LOG.log("getFileLength", "Relay file " + this.path + " does not exist!");
                return -1L;
            }
        }
    }

    /**
     * new File throws on a null path; the exception is logged and null is returned.
     */
    public File getRelayFile() {
        File temp = null;

        try {
            temp = new File(this.path);
            return temp;
        } catch (Exception e) {
            LOG.warn("getRelayFile", "Exception - " + e);
            e.printStackTrace();
            return temp;
        }
    }

    public byte[] readFromCache(long position, long readLength) {
        synchronized (this.lock) {
            this.resolvePath();
            // On a missing file the length is -1, so any position, including 0, returns null. For
            // a 500-byte file, positions 0 through 499 are readable.
            if (position >= this.getFileLength()) {
                LOG.errorAndStore("readFromCache", "Requested Buffer not in the Cache !");
                return null;
            } else {
                // readLength is cast to int, which sets the buffer size and the most bytes one
                // call can return.
                byte[] payload = new byte[(int) readLength];

                try (FileInputStream fis = new FileInputStream(this.path)) {
                    fis.skip(position);
                    long numOfBytes = fis.read(payload);
                    // A single read may stop short near the end of the file; the array is then cut
                    // to the bytes actually read, for example 20 bytes when asking for 100 at
                    // position 480 of a 500-byte file.
                    return numOfBytes == readLength ? payload : Arrays.copyOfRange(payload, 0, (int) numOfBytes);
                } catch (IOException e) {
                    LOG.errorWithThrowable("readFromCache", "File Open/Read/Close Error !", e);
                    return null;
                } catch (Exception ex) {
                    LOG.warn("readFromCache", "Exception - " + ex);
                    ex.printStackTrace();
                    return null;
                }

            }
        }
    }

    public boolean writeToCache(long position, byte[] data) {
        synchronized (this.lock) {
            this.resolvePath();
            // Position 0 restarts the cache by deleting any existing file. A failed delete is
            // logged, and the write goes on.
            if (position == 0L) {
                File file = this.getRelayFile();
                if (file != null && file.exists() && !file.delete()) {
                    this.logWriteError("Error in deleting file!");
                }
            } else if (position != this.getFileLength()) {
                this.logWriteError("File Cannot be appended!");
                return false;
            }

            File file = this.getRelayFile();
            // Creates any missing parent folders and then an empty file, so the append below has a
            // target. Each failure returns false.
            if (file != null && !file.exists()) {
                try {
                    File parent = file.getParentFile();
                    if (parent == null) {
                        throw new ErrorException(ErrorCode.AS_FAILURE, "writeToCache", "parent file is null!");
                    }

                    if (!parent.exists()) {
                        if (!parent.mkdirs()) {
                            throw new ErrorException(ErrorCode.AS_FAILURE, "writeToCache", "create parent failed!");
                        }
                    }

                    if (!file.createNewFile()) {
                        throw new ErrorException(ErrorCode.AS_FAILURE, "writeToCache", "create failed return !");
                    }
                } catch (IOException e) {
                    this.logWriteError("create failed!" + e.getMessage());
                    return false;
                } catch (ErrorException e) {
                    return false;
                } catch (Exception e) {
                    LOG.errorAndStore("writeToCache", e.getMessage());
                    return false;
                }
            }

            // Append mode, so data lands after the bytes already written. The write stays under
            // the lock, so a second write at the same position fails the length check.
            try (FileOutputStream fos = new FileOutputStream(this.path, true)) {
                fos.write(data);
                return true;
            } catch (IOException e) {
                this.logWriteError("fopen/fwrite/fclose failed!" + e.getMessage());
                return false;
            } catch (Exception ex) {
                this.logWriteError("Exception - " + ex);
                ex.printStackTrace();
                return false;
            }
        }
    }

    public final void logWriteError(String msg) {
        LOG.errorAndStore("writeToCache", msg);
    }
}
