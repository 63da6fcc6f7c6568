/*
 * Lets other processes drive an infrared blaster through Android Binder transactions: onTransact
 * unpacks each numbered request from a Parcel, calls the matching public method and writes back a
 * status code, array or string. The constructor tries to open a local serial blaster.
 * selectBlasterWithIp can switch activeBlaster to a networked one that a connect thread starts.
 * Most blaster commands run under blasterLock with a one-second tryLock. codesetKeys caches the
 * codes stored on the blaster, so sends can download a missing codeset on demand. Many calls
 * report success with no blaster at all when QSApp.isReady() is true.
 */
package com.elvora.control.core;

import android.app.Service;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.elvora.blaster.BlasterDevice;
import com.elvora.control.StatusCodes;
import com.elvora.device.DeviceInfo;
import com.elvora.driver.BlasterController;
import com.elvora.driver.BlasterType;
import com.elvora.driver.ClearMode;
import com.elvora.driver.ErrorCode;
import com.elvora.driver.LockState;
import com.elvora.driver.SerialDataComm;
import com.elvora.driver.TcpDataComm;
import com.elvora.driver.UeiDiscovery;
import com.elvora.filelog.FileLogger;
import com.elvora.quicksetsdk.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class IrBlasterBinder extends Binder {
   /**
    * Transaction codes dispatched by onTransact; a client must send the same numbers and write its
    * arguments in the order each case reads them.
    */
   static final int TXN_SEND_IR_WITH_DELAY = 1;
   /**
    * Each blaster command waits at most this long for blasterLock; on timeout most methods skip
    * the command and keep their default result.
    */
   private static final long LOCK_TIMEOUT_MS = 1000L;
   static final int TXN_SEND_IR_MACRO = 2;
   static final int TXN_FLUSH_BLASTER = 3;
   static final int TXN_GET_CODESET_KEYS = 4;
   static final int TXN_DOWNLOAD_CODESET_DATA = 5;
   static final int TXN_DOWNLOAD_CODESET_FILE = 6;
   static final int TXN_REMOVE_CODESET = 7;
   static final int TXN_HAS_CODESET = 8;
   static final int TXN_IS_READY = 9;
   static final int TXN_GET_ERROR_MESSAGE = 10;
   static final int TXN_REMOVE_UNUSED_CODES = 11;
   static final int TXN_HAS_LOCAL_BLASTER = 12;
   static final int TXN_GET_KEY_LIST = 13;
   static final int TXN_RESET_BLASTER = 14;
   static final int TXN_UNLOCK_BLASTER = 15;
   /**
    * removeLowUseCodesets only purges when more than this many entries exist, which guarantees the
    * PURGE_BATCH_SIZE indexes below it are in range.
    */
   private static final int MIN_CODESETS_TO_PURGE = 5;
   private static final int PURGE_BATCH_SIZE = 3;
   public static String DESCRIPTOR = "";
   /**
    * Orders SortEntry copies for purging; the order itself is defined by EntryComparator.
    */
   private static final Comparator USE_COUNT_COMPARATOR = new EntryComparator();
   /**
    * Cached list of Short codeset keys last read from the blaster by refreshCodesetKeys;
    * hasCodeset and ensureCodesetLoaded consult only this cache.
    */
   private List codesetKeys = new ArrayList();
   /**
    * One SortEntry per cached key, carrying a use count that bumpUseCount raises; rebuilt as new
    * objects on every successful refresh.
    */
   private List codesetEntries = new ArrayList();
   /**
    * Must be set through setCallback before ensureCodesetLoaded or selectBlasterWithIp use it,
    * since both dereference it.
    */
   DeviceManager callback = null;
   private BlasterController localBlaster = null;
   private QuickSetService codesetDatabase = null;
   /**
    * Serializes commands to the controller; being reentrant, a thread already holding it (as
    * downloadCodesetData does) can acquire it again in nested calls such as removeLowUseCodesets
    * and refreshCodesetKeys.
    */
   final Lock blasterLock = new ReentrantLock();
   /**
    * Set once scheduleUnlockRetry starts a StatusCheckThread, so repeated lock checks start no
    * further threads while it stays true.
    */
   boolean lockNotified = false;
   FileLogger logger = null;
   /**
    * Maps a blaster name to its controller; the serial blaster is stored under "LOCALIR".
    */
   Hashtable blasters = new Hashtable();
   BlasterController activeBlaster = null;
   String activeBlasterName = "";
   /**
    * Devices supplied by setExtraCodesets; selectBlasterWithIp looks up unknown names here first
    * to get their address, port and driver type.
    */
   private List extraCodesets = null;
   /**
    * Object that selectBlasterWithIp waits on, for up to 5 seconds, after starting a connect
    * thread.
    */
   Object monitor = new Object();

   /**
    * Finds the first entry whose codeValue matches the parsed code and increments its count,
    * stopping at Integer.MAX_VALUE so the int cannot wrap to negative; an unknown code changes
    * nothing.
    */
   private void bumpUseCount(String code) {
      short codeValue = DeviceCodeUtils.parseCodeValue(code);
      Iterator iterator = this.codesetEntries.iterator();

      while(iterator.hasNext()) {
         SortEntry entry = (SortEntry)iterator.next();
         if(entry.codeValue == codeValue && entry.useCount < Integer.MAX_VALUE) {
            ++entry.useCount;
            break;
         }
      }

   }

   /**
    * Picks the serial port resource by manufacturer, Motorola's port being the default, and reads
    * the baud rate from resources. If building the controller throws, one retry uses the Motorola
    * port; an exception from that retry falls through to the outer catches, leaving localBlaster
    * null. A controller is registered and made active only when openAndGetName returns a non-empty
    * name; otherwise it is closed and dropped.
    */
   public IrBlasterBinder(Service service) {
      this.codesetDatabase = QuickSetService.getInstance();
      this.logger = FileLogger.getInstance();

      try {
         String portName = "";
         switch(DeviceInfo.manufacturer) {
         case Motorola:
            portName = service.getResources().getString(R.string.SerialPort_Motorola);
            break;
         case Vizio:
            portName = service.getResources().getString(R.string.SerialPort_Vizio);
            break;
         case LG:
            portName = service.getResources().getString(R.string.SerialPort_LG);
            break;
         default:
            portName = service.getResources().getString(R.string.SerialPort_Motorola);
         }

         if(portName != null && portName.length() > 0) {
            try {
               SerialDataComm comm = new SerialDataComm(portName, Integer.parseInt(service.getResources().getString(R.string.Baudrate)));
               this.localBlaster = new BlasterController(comm);
            } catch (Exception e) {
               e.printStackTrace();
               this.logger.logException(e);
               portName = service.getResources().getString(R.string.SerialPort_Motorola);
               SerialDataComm fallbackComm = new SerialDataComm(portName, Integer.parseInt(service.getResources().getString(R.string.Baudrate)));
               this.localBlaster = new BlasterController(fallbackComm);
            }

            if(this.localBlaster != null) {
               String version = this.localBlaster.openAndGetName();
               if(version != null && version.length() > 0) {
                  this.logger.debug(" -- IR Blaster version: " + this.localBlaster.openAndGetName());
                  this.blasters.put("LOCALIR", this.localBlaster);
                  this.activeBlasterName = "LOCALIR";
                  this.activeBlaster = this.localBlaster;
               } else {
                  this.localBlaster.close();
                  this.localBlaster = null;
               }
            }
         }
      } catch (SecurityException e) {
         e.printStackTrace();
         this.logger.logException(e);
      } catch (IOException e) {
         e.printStackTrace();
         this.logger.logException(e);
         this.logger.error("IR Blaster is not found!");
      } catch (Exception e) {
         e.printStackTrace();
         this.logger.logException(e);
      }

   }

   /**
    * Does nothing for a null address; otherwise starts a BlasterConnectThread at priority 8 with
    * the binder, address, port, type and name.
    */
   private void startBlasterThread(String name, String address, int port, BlasterType type) {
      if(address != null) {
         Thread thread = new BlasterConnectThread(this, address, port, type, name);
         thread.setPriority(8);
         thread.start();
      }
   }

   /**
    * Reads the upgrade code list from the active blaster and rebuilds both caches from it. If
    * listUpgradeCodes returns null, codesetEntries is emptied but codesetKeys keeps its previous
    * list; if the lock times out, neither cache changes. Because the result is SUCCESS whenever a
    * blaster is active, callers cannot tell from it whether the refresh actually ran.
    */
   final int refreshCodesetKeys() {
      int result;
      if(this.activeBlaster != null) {
         try {
            if(this.blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
               try {
                  List upgradeCodes = this.activeBlaster.listUpgradeCodes();
                  this.codesetEntries = new ArrayList();
                  if(upgradeCodes != null) {
                     this.codesetKeys = upgradeCodes;
                     Iterator iterator = this.codesetKeys.iterator();

                     while(iterator.hasNext()) {
                        // Elements are cast to Short, so listUpgradeCodes must return a list of
                        // Short values.
                        short key = ((Short)iterator.next()).shortValue();
                        this.codesetEntries.add(new SortEntry(this, key));
                     }
                  }
               } catch (Exception e) {
                  this.logger.error("getKeyMap: " + e.toString());
                  this.logger.logException(e);
               } finally {
                  this.blasterLock.unlock();
               }
            }
         } catch (InterruptedException e) {
            this.logger.logException(e);
         }

         result = StatusCodes.SUCCESS;
      } else if(QSApp.isReady()) {
         result = StatusCodes.SUCCESS;
      } else {
         result = StatusCodes.NOT_FOUND;
      }

      return result;
   }

   /**
    * Starts at most one StatusCheckThread while lockNotified stays true; with no active blaster
    * nothing is scheduled.
    */
   private void scheduleUnlockRetry() {
      if(this.activeBlaster != null && !this.lockNotified) {
         this.lockNotified = true;
         StatusCheckThread checkThread = new StatusCheckThread(this);
         checkThread.start();
      }

   }

   /**
    * Returns SUCCESS at once when the parsed code is already in codesetKeys. Otherwise asks the
    * callback for the codeset bytes and downloads them, or returns NOT_FOUND when the callback has
    * none. Because the check uses the cache, a stale codesetKeys can skip a download or repeat
    * one.
    */
   private int ensureCodesetLoaded(String code) {
      int result = StatusCodes.SUCCESS;
      short codeValue = DeviceCodeUtils.parseCodeValue(code);
      if(!this.codesetKeys.contains(Short.valueOf(codeValue))) {
         byte[] codesetData = this.callback.findDeviceData(code);
         if(codesetData != null) {
            result = this.downloadCodesetData(code, codesetData);
         } else {
            result = StatusCodes.NOT_FOUND;
         }
      }

      return result;
   }

   private void notifyListeners() {
   }

   // Deletes the first codesets in comparator order from the blaster to free its memory.
   private boolean removeLowUseCodesets() {
      boolean removed = false;

      try {
         this.logger.debug("removeLowUseCodesets...");
         // With six or more entries the sorted copy always holds at least three, so indexes 0 to 2
         // below exist; with five or fewer nothing is purged.
         if(this.activeBlaster != null && this.codesetEntries.size() > MIN_CODESETS_TO_PURGE) {
            ArrayList sortedEntries = new ArrayList();
            // Sorting a copy leaves codesetEntries in its original order.
            sortedEntries.addAll(this.codesetEntries);
            Collections.sort(sortedEntries, USE_COUNT_COMPARATOR);

            for(int index = 0; index < PURGE_BATCH_SIZE; ++index) {
               SortEntry entry = (SortEntry)sortedEntries.get(index);
               try {
                  if(this.blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                     try {
                        // The two-byte key is sent with sendPing; a true reply counts as a
                        // removal, and one success among the three is enough to report true.
                        if(this.activeBlaster.sendPing(DeviceCodeUtils.shortToBytes(entry.codeValue))) {
                           removed = true;
                        } else {
                           this.logger.error("DeleteDownloadCode failed: " + entry.codeValue);
                        }
                     } catch (Exception e) {
                        this.logger.logException(e);
                     } finally {
                        this.blasterLock.unlock();
                     }
                  }
               } catch (InterruptedException e) {
                  this.logger.logException(e);
               }
            }
         }

         // Runs whether or not anything was removed, so the caches match the blaster before
         // downloadCodesetData retries.
         this.refreshCodesetKeys();
         return removed;
      } catch (Exception e) {
         this.logger.logException(e);
         return removed;
      }
   }

   /**
    * Sends stopIR and reports SUCCESS only when the parsed reply status is SUCCEEDED; a lock
    * timeout or exception leaves ERROR. Without a blaster, success depends on QSApp.isReady().
    */
   public int flushBlaster() {
      int result = StatusCodes.ERROR;

      if(this.activeBlaster != null) {
         try {
            if(this.blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
               try {
                  byte[] response = this.activeBlaster.stopIR();
                  if(this.activeBlaster.parseStatusFromBytes(response) == ErrorCode.SUCCEEDED) {
                     result = StatusCodes.SUCCESS;
                  }
               } catch (Exception e) {
                  this.logger.logException(e);
               } finally {
                  this.blasterLock.unlock();
               }
            }
         } catch (InterruptedException e) {
            this.logger.logException(e);
         }
      } else if(QSApp.isReady()) {
         result = StatusCodes.SUCCESS;
      }

      return result;
   }

   /**
    * Maps mode 0 to ClearAll, 1 to ClearLearnedCodes and 2 to ClearUpgradeAndLeanredCodes; any
    * other value, such as 7 or -1, also clears everything.
    */
   public int resetBlaster(int mode) {
      int result = StatusCodes.ERROR;

      if(this.activeBlaster != null) {
         try {
            if(this.blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
               try {
                  this.logger.debug("Master resetting IR Blaster...");
                  ClearMode clearMode = ClearMode.ClearAll;
                  switch(mode) {
                  case 0:
                     clearMode = ClearMode.ClearAll;
                     break;
                  case 1:
                     clearMode = ClearMode.ClearLearnedCodes;
                     break;
                  case 2:
                     clearMode = ClearMode.ClearUpgradeAndLeanredCodes;
                     break;
                  default:
                     clearMode = ClearMode.ClearAll;
                  }

                  if(this.activeBlaster.clearCodes(clearMode)) {
                     result = StatusCodes.SUCCESS;
                  } else {
                     result = StatusCodes.ERROR;
                  }
               } catch (Exception e) {
                  this.logger.logException(e);
               } finally {
                  this.blasterLock.unlock();
               }
            }
         } catch (InterruptedException e) {
            this.logger.logException(e);
         }

         // The key cache is refreshed only after a successful clear, so a failed reset leaves it
         // as it was.
         if(result == 0) {
            this.refreshCodesetKeys();
         }
      }

      return result;
   }

   /**
    * With an active blaster the result starts as ERROR and becomes SUCCESS only when sendPing on
    * the code bytes returns true. With no blaster it stays SUCCESS if QSApp is ready and becomes
    * ERROR otherwise.
    */
   public int removeCodeset(String code) {
      int result = StatusCodes.SUCCESS;

      if(this.activeBlaster != null) {
         result = StatusCodes.ERROR;
         try {
            if(this.blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
               try {
                  if(this.activeBlaster.sendPing(DeviceCodeUtils.codeToBytes(code))) {
                     result = StatusCodes.SUCCESS;
                  } else {
                     this.logger.info("Removing failed: " + code);
                  }
               } catch (Exception e) {
                  this.logger.logException(e);
               } finally {
                  this.blasterLock.unlock();
               }
            }
         } catch (InterruptedException e) {
            this.logger.logException(e);
         }

         if(result == 0) {
            this.refreshCodesetKeys();
         }
      } else if(!QSApp.isReady()) {
         result = StatusCodes.ERROR;
      }

      return result;
   }

   /**
    * Loads the codeset first if needed and stops with that result if loading fails. It then sends
    * the key with a last byte of -128 rather than sendIR's 0. It sleeps 250 ms while still holding
    * the lock, so the next command waits at least that long.
    */
   public int sendIRMacro(String code, int keyId) {
      int result = this.ensureCodesetLoaded(code);
      if(result == 0 && this.activeBlaster != null) {
         try {
            if(this.blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
               try {
                  this.bumpUseCount(code);
                  byte[] codeBytes = DeviceCodeUtils.codeToBytes(code);
                  byte[] response = new byte[2];
                  this.logger.info("sendIRMacro: " + keyId);
                  if(this.activeBlaster.sendKey(codeBytes, (byte)keyId, (byte)-128, response)) {
                     try {
                        Thread.sleep(250L);
                     } catch (InterruptedException e) {
                        e.printStackTrace();
                     }

                     result = StatusCodes.SUCCESS;
                  } else {
                     this.logger.error("sendIRMacro failed....");
                     result = StatusCodes.ERROR;
                  }
               } catch (Exception e) {
                  this.logger.logException(e);
               } finally {
                  this.blasterLock.unlock();
               }
            } else {
               result = StatusCodes.ERROR;
            }
         } catch (InterruptedException e) {
            this.logger.logException(e);
         }
      } else if(this.activeBlaster == null && QSApp.isReady()) {
         result = StatusCodes.SUCCESS;
      }

      return result;
   }

   /**
    * Like sendIRMacro, but sends with a last byte of 0 and then may hold the key for delayMs
    * before stopping it. A lock timeout returns ERROR immediately.
    */
   public int sendIR(String code, int keyId, int delayMs) {
      int result = this.ensureCodesetLoaded(code);
      if(result == 0 && this.activeBlaster != null) {
         try {
            if(!this.blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
               return StatusCodes.ERROR;
            }

            try {
               this.bumpUseCount(code);
               byte[] codeBytes = DeviceCodeUtils.codeToBytes(code);
               byte[] response = new byte[2];
               this.logger.info("sendIR: " + keyId);
               // When delayMs is 0, negative or above 30000, no stopIR is sent here and result
               // keeps the value from ensureCodesetLoaded.
               if(this.activeBlaster.sendKey(codeBytes, (byte)keyId, (byte)0, response)) {
                  // Only a delay of 1 to 30000 ms is waited out and followed by a stop.
                  if(delayMs > 0 && delayMs <= 30000) {
                     try {
                        Thread.sleep(delayMs);
                     } catch (InterruptedException e) {
                        e.printStackTrace();
                        this.logger.logException(e);
                     }

                     this.activeBlaster.stopIR();
                     result = StatusCodes.SUCCESS;
                  }
               } else {
                  this.logger.error("sendIR failed...");
                  result = StatusCodes.ERROR;
               }
            } catch (Exception e) {
               // Any exception during the send triggers a stopIR while the lock is still held.
               this.activeBlaster.stopIR();
               this.logger.logException(e);
            } finally {
               this.blasterLock.unlock();
            }

            return result;
         } catch (InterruptedException e) {
            this.logger.logException(e);
         }
      } else if(this.activeBlaster == null && QSApp.isReady()) {
         result = StatusCodes.SUCCESS;
      }

      return result;
   }

   /**
    * Proceeds only when the database accepts the key; it then loads the codeset bytes for code
    * from the database. Null or empty data leaves ERROR. An invalid key gives SUCCESS if QSApp is
    * ready, else INVALID_SESSION.
    */
   public int downloadCodeset(String key, String code) {
      int result = StatusCodes.ERROR;
      if(this.codesetDatabase.isValidKey(key)) {
         byte[] codesetData = this.codesetDatabase.loadCodeset(code);
         if(codesetData != null && codesetData.length > 0) {
            // Bit 0 of the first byte is set on the loaded array before it is sent.
            codesetData[0] |= 1;
            result = this.downloadCodesetData(code, codesetData);
         }
      } else if(QSApp.isReady()) {
         result = StatusCodes.SUCCESS;
      } else {
         result = StatusCodes.INVALID_SESSION;
      }

      return result;
   }

   /**
    * Downloads data under code to the active blaster. On OUT_OF_MEMORY it purges low-use codesets
    * and retries once. If the purge removed nothing, the result stays OUT_OF_MEMORY.
    * DOWNLOAD_CODE_ALREADY_EXIST counts as success. Null code or data with a blaster present
    * leaves SUCCESS untouched.
    */
   public int downloadCodesetData(String code, byte[] data) {
      int result = StatusCodes.SUCCESS;

      if(this.activeBlaster != null && code != null && data != null) {
         result = StatusCodes.ERROR;
         try {
            if(this.blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
               try {
                  byte[] codeBytes = DeviceCodeUtils.codeToBytes(code);
                  this.logger.developer("Download to blaster: " + code);
                  if(this.activeBlaster.downloadCode(codeBytes, data)) {
                     result = StatusCodes.SUCCESS;
                  } else {
                     this.logger.info("Failed download to blaster: " + code);
                     ErrorCode status = this.activeBlaster.getStatus();
                     this.logger.info("result: " + status);
                     if(status == ErrorCode.OUT_OF_MEMORY) {
                        result = StatusCodes.OUT_OF_MEMORY;
                        // Called with blasterLock still held; the purge's own tryLock and refresh
                        // succeed because the lock is reentrant for this thread.
                        if(this.removeLowUseCodesets()) {
                           if(this.activeBlaster.downloadCode(codeBytes, data)) {
                              result = StatusCodes.SUCCESS;
                           } else {
                              this.logger.debug("retry failed download to blaster: " + code);
                           }
                        }
                     } else if(status == ErrorCode.DOWNLOAD_CODE_ALREADY_EXIST) {
                        this.logger.developer("Codeset data already exist");
                        result = StatusCodes.SUCCESS;
                     }
                  }
               } catch (Exception e) {
                  this.logger.logException(e);
               } finally {
                  this.blasterLock.unlock();
               }
            }
         } catch (InterruptedException e) {
            this.logger.logException(e);
         }

         // Refreshing after success puts the new key into codesetKeys, so later
         // ensureCodesetLoaded calls skip the download.
         if(result == 0) {
            this.refreshCodesetKeys();
         }
      } else if(!QSApp.isReady()) {
         result = StatusCodes.ERROR;
      }

      return result;
   }

   /**
    * Refreshes the cache, then removes every blaster key that no entry in codes parses to. For
    * example, if the blaster holds keys 1, 2 and 3 and codes parse to 1 and 3, only key 2 is sent
    * to sendPing. Failed removals are only logged, and the method still returns SUCCESS with a
    * blaster present.
    */
   public int removeUnusedCodes(List codes) {
      int result = StatusCodes.ERROR;

      if(this.activeBlaster != null) {
         this.logger.debug("removeUnusedCodes...");
         this.refreshCodesetKeys();
         List currentKeys = this.codesetKeys;
         if(currentKeys != null) {
            // Holds parsed values as Short objects, so the contains check below compares values
            // rather than strings.
            ArrayList wantedKeys = new ArrayList();
            ArrayList unusedKeys = new ArrayList();
            Iterator iterator = codes.iterator();

            while(iterator.hasNext()) {
               String code = (String)iterator.next();
               wantedKeys.add(Short.valueOf(DeviceCodeUtils.parseCodeValue(code)));
            }

            iterator = currentKeys.iterator();

            while(iterator.hasNext()) {
               short key = ((Short)iterator.next()).shortValue();
               if(!wantedKeys.contains(Short.valueOf(key))) {
                  unusedKeys.add(Short.valueOf(key));
               }
            }

            if(unusedKeys.size() > 0) {
               try {
                  if(this.blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                     try {
                        Iterator unusedIterator = unusedKeys.iterator();

                        while(unusedIterator.hasNext()) {
                           short key = ((Short)unusedIterator.next()).shortValue();
                           this.logger.developer("removing: " + key);
                           if(!this.activeBlaster.sendPing(DeviceCodeUtils.shortToBytes(key))) {
                              this.logger.info("Removing failed: " + key);
                           }
                        }
                     } catch (Exception e) {
                        this.logger.logException(e);
                     } finally {
                        this.blasterLock.unlock();
                     }
                  }
               } catch (InterruptedException e) {
                  this.logger.logException(e);
               }
            }

            // Refreshes again so the cache shows what actually remains after the removals.
            this.refreshCodesetKeys();
         }

         result = StatusCodes.SUCCESS;
      } else if(QSApp.isReady()) {
         result = StatusCodes.SUCCESS;
      }

      return result;
   }

   public IBinder asBinder() {
      return this;
   }

   /**
    * Prefers the active blaster's model, falls back to the local one, and reports QSIROEMBlaster
    * when neither exists.
    */
   public BlasterType getBlasterType() {
      BlasterType type = BlasterType.QSIROEMBlaster;
      if(this.activeBlaster != null) {
         type = this.activeBlaster.getBlasterModel();
      } else if(this.localBlaster != null) {
         type = this.localBlaster.getBlasterModel();
      }

      return type;
   }

   public BlasterController getLocalBlaster() {
      return this.localBlaster;
   }

   /**
    * Without a blaster, reports Normal when QSApp is ready and Invalid otherwise.
    */
   public LockState getBlasterStatus() {
      LockState status;
      if(this.activeBlaster != null) {
         status = this.activeBlaster.getLockStatus();
      } else if(QSApp.isReady()) {
         status = LockState.Normal;
      } else {
         status = LockState.Invalid;
      }

      return status;
   }

   public String getBlasterName() {
      return this.activeBlasterName;
   }

   public String getErrorMessage(int code) {
      return StatusCodes.getStatusMessage(code);
   }

   /**
    * Returns the list from getLearnedCodes unchanged, or null when there is no blaster, the lock
    * times out or the call throws.
    */
   public List getCodesetKeyMap(String code) {
      List keyMap = null;
      if(this.activeBlaster != null) {
         try {
            if(this.blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
               try {
                  this.logger.developer("getKeyMap: " + code);
                  byte[] codeBytes = DeviceCodeUtils.codeToBytes(code);
                  keyMap = this.activeBlaster.getLearnedCodes(codeBytes);
               } catch (Exception e) {
                  this.logger.logException(e);
                  this.logger.error("getKeyMap: " + e.toString());
               } finally {
                  this.blasterLock.unlock();
               }
            }
         } catch (InterruptedException e) {
            this.logger.logException(e);
         }
      }

      return keyMap;
   }

   /**
    * Closes and clears the active and local controllers; the blasters table keeps its entries.
    */
   public void disconnectBlasters() {
      try {
         if(this.activeBlaster != null) {
            this.activeBlaster.close();
            this.activeBlasterName = "";
            this.activeBlaster = null;
         }

         if(this.localBlaster != null) {
            this.localBlaster.close();
            this.localBlaster = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
         this.logger.logException(e);
      }

   }

   public void setCallback(DeviceManager callback) {
      this.callback = callback;
      this.notifyListeners();
   }

   // Returns true while the blaster is locked or no blaster is available.
   public boolean isBlasterReady() {
      if(this.activeBlaster != null) {
         if(this.activeBlaster.getLockStatus() == LockState.Normal) {
            return false;
         }

         this.logger.info("IR Blaster is locked!");
         this.scheduleUnlockRetry();
      } else if(QSApp.isReady()) {
         return false;
      }

      return true;
   }

   /**
    * Matches the discovered device by uuid ignoring case and passes its IP on. When no device
    * matches, the empty address makes selectBlasterWithIp reuse a known controller's address or
    * skip the address-based connect.
    */
   public boolean selectBlaster(String uuid) {
      List devices = UeiDiscovery.getInstance().getDevices();
      String address = "";
      if(devices != null) {
         Iterator iterator = devices.iterator();

         while(iterator.hasNext()) {
            BlasterDevice device = (BlasterDevice)iterator.next();
            if(device.uuid.compareToIgnoreCase(uuid) == 0) {
               address = device.ipAddress;
               break;
            }
         }
      }

      return this.selectBlasterWithIp(uuid, address);
   }

   /**
    * A name already in blasters is made active, and its connection address is updated when a
    * non-empty, different address is given. Reselecting "LOCALIR" while it is active changes
    * nothing and skips the database switch. An unknown name clears the active blaster and starts a
    * connect thread. The thread gets its address from extraCodesets, or failing that the given
    * address on TcpDataComm.PORT as a QSMiniBlaster. The method then waits up to 5 seconds on
    * monitor.
    */
   public boolean selectBlasterWithIp(String name, String address) {
      boolean selected = false;
      this.logger.info("++++++++ Selecting Blaster: " + name);
      if(name != null && name.length() > 0) {
         BlasterController blaster = (BlasterController)this.blasters.get(name);
         boolean switchDatabase;
         if(blaster != null) {
            this.logger.debug("-------- Selecting Blaster from internal list...");
            // Both names must equal "LOCALIR" exactly for this short path; any other combination
            // goes through the address update and database switch.
            if(this.activeBlasterName != null && this.activeBlasterName.compareTo("LOCALIR") == 0 && name.compareTo("LOCALIR") == 0) {
               switchDatabase = false;
               selected = true;
            } else {
               this.logger.debug("-------- Selecting Blaster: Current IP = " + blaster.getConnection().getPath() + " -  New IP = " + address);
               if(address != null && address.length() > 0 && blaster.getConnection().getPath().compareTo(address) != 0) {
                  this.logger.debug("-------- Selecting Blaster: Current IP = " + blaster.getConnection().getPath() + " -  New IP = " + address);
                  blaster.getConnection().setAddress(address);
               }

               this.activeBlaster = blaster;
               this.activeBlasterName = name;
               switchDatabase = true;
            }
         } else {
            this.logger.debug("-------- Creating new Blaster...");
            if(this.activeBlaster != null) {
               this.activeBlaster = null;
               this.activeBlasterName = "";
            }

            boolean started = false;
            if(this.extraCodesets != null) {
               Iterator iterator = this.extraCodesets.iterator();

               while(iterator.hasNext()) {
                  BlasterDevice device = (BlasterDevice)iterator.next();
                  // The uuid comparison here is case-sensitive, unlike the one in selectBlaster.
                  if(device.uuid != null && device.uuid.compareTo(name) == 0) {
                     this.startBlasterThread(device.uuid, device.ipAddress, device.port, device.getDriverType());

                     try {
                        synchronized(this.monitor) {
                           // Returns after 5 seconds unless the monitor is notified sooner; an
                           // interruption is only logged and the method continues.
                           this.monitor.wait(5000L);
                        }
                     } catch (Exception e) {
                        this.logger.error(e.toString());
                     }

                     started = true;
                     break;
                  }
               }
            }

            if(!started && address != null && address.length() > 0) {
               this.startBlasterThread(name, address, TcpDataComm.PORT, BlasterType.QSMiniBlaster);

               try {
                  synchronized(this.monitor) {
                     this.monitor.wait(5000L);
                  }
               } catch (Exception e) {
                  this.logger.error(e.toString());
               }
            }

            // After the wait, a non-null activeBlaster is the only sign that the connection was
            // made.
            switchDatabase = this.activeBlaster != null;
         }

         if(switchDatabase && this.activeBlaster != null) {
            this.logger.debug("-------- Switching DB...");
            int databaseType;
            // A QSMiniBlaster selects database type 2; every other model selects type 1.
            if(this.activeBlaster.getBlasterModel() == BlasterType.QSMiniBlaster) {
               databaseType = 2;
            } else {
               databaseType = 1;
            }

            try {
               selected = this.codesetDatabase.switchDatabase(databaseType);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         // Runs whenever the name is non-empty, even when no blaster ended up selected.
         this.callback.saveSettings();
      }

      // Any active blaster makes the result true, even when the database switch failed or threw.
      boolean result = selected;
      if(this.activeBlaster != null) {
         result = true;
      }

      return result;
   }

   /**
    * Replaces the list with a fresh copy of devices. An empty list makes addAll return false. A
    * null list throws inside addAll, which is caught and leaves an empty list and a false result.
    */
   public boolean setExtraCodesets(List devices) {
      boolean added = false;

      try {
         this.extraCodesets = new ArrayList();
         added = this.extraCodesets.addAll(devices);
      } catch (Exception e) {
         this.logger.logException(e);
      }

      return added;
   }

   /**
    * Copies the cached keys after a refresh; shortValue sign-extends, so a key with its top bit
    * set comes out negative. Returns an empty array, never null, when nothing is cached or the
    * refresh does not report 0.
    */
   public int[] getKeyList() {
      int[] keys = new int[0];
      if(this.refreshCodesetKeys() == 0 && this.codesetKeys != null && this.codesetKeys.size() > 0) {
         keys = new int[this.codesetKeys.size()];

         for(int index = 0; index < this.codesetKeys.size(); ++index) {
            keys[index] = ((Short)this.codesetKeys.get(index)).shortValue();
         }
      }

      return keys;
   }

   /**
    * Masks each learned-code byte with 255, so a byte of -128 becomes 128. Unlike getKeyList it
    * returns null when there is no blaster, the lock times out or the list is null.
    */
   public int[] getCodesetKeys(String code) {
      int index = 0;
      int[] keys = null;

      if(this.activeBlaster != null) {
         try {
            if(this.blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
               try {
                  this.logger.developer("getKeyMap: " + code);
                  byte[] codeBytes = DeviceCodeUtils.codeToBytes(code);
                  List keyList = this.activeBlaster.getLearnedCodes(codeBytes);
                  if(keyList != null) {
                     this.logger.developer("getKeyMap: " + keyList.size());
                     keys = new int[keyList.size()];
                     Iterator iterator = keyList.iterator();

                     while(iterator.hasNext()) {
                        keys[index] = ((Byte)iterator.next()).byteValue() & 255;
                        ++index;
                     }
                  }
               } catch (Exception e) {
                  this.logger.logException(e);
                  this.logger.error("getKeyMap: " + e.toString());
               } finally {
                  this.blasterLock.unlock();
               }
            }
         } catch (InterruptedException e) {
            this.logger.logException(e);
         }
      }

      return keys;
   }

   /**
    * Answers from the cached codesetKeys without querying the blaster, so it reflects the last
    * refresh only.
    */
   public int hasCodeset(String code) {
      short codeValue = DeviceCodeUtils.parseCodeValue(code);
      return this.codesetKeys.contains(Short.valueOf(codeValue))?StatusCodes.SUCCESS:StatusCodes.NOT_FOUND;
   }

   public String getBlasterIp() {
      String address = "";
      if(this.activeBlaster != null && this.activeBlaster.getConnection() != null) {
         address = this.activeBlaster.getConnection().getPath();
      }

      return address;
   }

   /**
    * isBlasterReady returns true with an active blaster only when its lock state is not Normal, so
    * an unlock is attempted only on a locked blaster. That call also schedules the status-check
    * thread. The unlock downloads the database's result binary under code "R0000"; null or empty
    * binary data leaves false.
    */
   public boolean unlockBlaster() {
      boolean unlocked = false;

      if(this.isBlasterReady() && this.activeBlaster != null) {
         try {
            if(this.blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
               try {
                  this.logger.info("trying to unlock blaster...");
                  byte[] unlockData = this.codesetDatabase.getResultBinary();
                  if(unlockData != null && unlockData.length > 0) {
                     this.logger.info("resetting IR blaster...");
                     byte[] codeBytes = DeviceCodeUtils.codeToBytes("R0000");
                     unlocked = this.activeBlaster.downloadCode(codeBytes, unlockData);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
                  this.logger.logException(e);
                  this.logger.debug("unlock blaster" + e.toString());
               } finally {
                  this.blasterLock.unlock();
               }
            }
         } catch (InterruptedException e) {
            e.printStackTrace();
            this.logger.logException(e);
         }
      }

      return unlocked;
   }

   /**
    * Reports the device name of the active blaster, or "UNKNOWN" when none is active.
    */
   public String getBlasterFirmware() {
      return this.activeBlaster != null?this.activeBlaster.getDeviceName():"UNKNOWN";
   }

   @Override
   public String getInterfaceDescriptor() {
      return DESCRIPTOR;
   }

   @Override
   public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      boolean handled = true;
      switch(code) {
      case TXN_SEND_IR_WITH_DELAY: {
         data.enforceInterface(DESCRIPTOR);
         // The string is the code, the first int the key id and the second int the delay in
         // milliseconds.
         int result = this.sendIR(data.readString(), data.readInt(), data.readInt());
         reply.writeNoException();
         reply.writeInt(result);
         break;
      }
      case TXN_SEND_IR_MACRO: {
         data.enforceInterface(DESCRIPTOR);
         int result = this.sendIRMacro(data.readString(), data.readInt());
         reply.writeNoException();
         reply.writeInt(result);
         break;
      }
      case TXN_FLUSH_BLASTER: {
         data.enforceInterface(DESCRIPTOR);
         int result = this.flushBlaster();
         reply.writeNoException();
         reply.writeInt(result);
         break;
      }
      case TXN_GET_CODESET_KEYS: {
         data.enforceInterface(DESCRIPTOR);
         int[] keys = this.getCodesetKeys(data.readString());
         reply.writeNoException();
         reply.writeIntArray(keys);
         break;
      }
      case TXN_DOWNLOAD_CODESET_DATA: {
         data.enforceInterface(DESCRIPTOR);
         int result = this.downloadCodesetData(data.readString(), data.createByteArray());
         reply.writeNoException();
         reply.writeInt(result);
         break;
      }
      case TXN_DOWNLOAD_CODESET_FILE: {
         data.enforceInterface(DESCRIPTOR);
         // Reads the validation key first and the code second, matching downloadCodeset's
         // parameter order.
         int result = this.downloadCodeset(data.readString(), data.readString());
         reply.writeNoException();
         reply.writeInt(result);
         break;
      }
      case TXN_REMOVE_CODESET: {
         data.enforceInterface(DESCRIPTOR);
         int result = this.removeCodeset(data.readString());
         reply.writeNoException();
         reply.writeInt(result);
         break;
      }
      case TXN_HAS_CODESET: {
         data.enforceInterface(DESCRIPTOR);
         int result = this.hasCodeset(data.readString());
         reply.writeNoException();
         reply.writeInt(result);
         break;
      }
      case TXN_IS_READY: {
         data.enforceInterface(DESCRIPTOR);
         boolean ready = this.isBlasterReady();
         reply.writeNoException();
         // Booleans are written as 1 for true and 0 for false.
         reply.writeInt(ready?1:0);
         break;
      }
      case TXN_GET_ERROR_MESSAGE: {
         data.enforceInterface(DESCRIPTOR);
         String message = this.getErrorMessage(data.readInt());
         reply.writeNoException();
         reply.writeString(message);
         break;
      }
      case TXN_REMOVE_UNUSED_CODES: {
         data.enforceInterface(DESCRIPTOR);
         int result = this.removeUnusedCodes(data.createStringArrayList());
         reply.writeNoException();
         reply.writeInt(result);
         break;
      }
      case TXN_HAS_LOCAL_BLASTER: {
         data.enforceInterface(DESCRIPTOR);
         int hasLocal = this.localBlaster != null?1:0;
         reply.writeNoException();
         reply.writeInt(hasLocal != 0?1:0);
         break;
      }
      case TXN_GET_KEY_LIST: {
         data.enforceInterface(DESCRIPTOR);
         int[] keys = this.getKeyList();
         reply.writeNoException();
         reply.writeIntArray(keys);
         break;
      }
      case TXN_RESET_BLASTER: {
         data.enforceInterface(DESCRIPTOR);
         int result = this.resetBlaster(data.readInt());
         reply.writeNoException();
         reply.writeInt(result);
         break;
      }
      case TXN_UNLOCK_BLASTER: {
         data.enforceInterface(DESCRIPTOR);
         // The boolean from unlockBlaster is turned into SUCCESS or ERROR so the client receives a
         // status code.
         int result = !this.unlockBlaster()?StatusCodes.ERROR:StatusCodes.SUCCESS;
         reply.writeNoException();
         reply.writeInt(result);
         break;
      }
      default:
         handled = super.onTransact(code, data, reply, flags);
      }

      return handled;
   }
}
