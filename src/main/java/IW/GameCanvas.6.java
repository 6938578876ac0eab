/*
 * Handles key input, menu navigation, saved slot records and AMR sound playback for the game's
 * full-screen canvas. gameState chooses the input path: value 3 sends keys to gameplay handling,
 * and value 1 sends them to the menus, where frameTick holds the current screen number and
 * animTimers holds each list screen's highlighted row. Sounds are queued by queueSound and started
 * one at a time by playQueuedSound. Players are built up front by initSounds, and when the device
 * limit is hit, the least played loaded one is released. Slot records are packed into saveBuffer
 * as little-endian 16-bit values through writeShorts and readShorts.
 */
package IW;

import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

class GameCanvas extends FullCanvas implements Runnable {

   private final byte[] animationIds = new byte[]{(byte)26, (byte)27};
   private final byte[] digitTable = new byte[]{(byte)3, (byte)2, (byte)1, (byte)0, (byte)0, (byte)0, (byte)4, (byte)5, (byte)6, (byte)7};
   /**
    * Four action keys per row, with the row chosen by flags[0]; onGameKey and onKeyHeld compare
    * key codes against entry flags[0]*4 + 0..3.
    */
   private final byte[] cheatKeyCodes = new byte[]{(byte)53, (byte)52, (byte)55, (byte)56, (byte)54, (byte)53, (byte)57, (byte)56};
   private final String[] soundFiles = new String[]{"/Doh.amr", "/Explosion.amr", "/ExtraLife.amr", "/MegaGun.amr", "/MineAlert.amr", "/OK.amr", "/Pickup.amr", "/Throw.amr", "/Warning.amr"};
   /**
    * One value per entry of soundFiles, used as the queue countdown. Lower values win in
    * playQueuedSound, and a value of 100 is never decremented, so that entry never expires.
    */
   private final byte[] soundPriority = new byte[]{(byte)100, (byte)6, (byte)100, (byte)2, (byte)9, (byte)100, (byte)9, (byte)2, (byte)9};
   /**
    * Indexed by screen number (frameTick or nextScene) and holds that screen's highlighted row.
    */
   private short[] animTimers;
   private final String[] mapFiles = new String[]{"/MapData1.bin", "/MapData2.bin", "/MapData3.bin", "/MapData4.bin", "/MapData5.bin"};
   private Class resourceClass = null;
   private int frameCounter2;
   private Miroren_Warriors game;
   private Image[] images;
   private int gameState;
   private int frameCounter = 0;
   private int cameraX2;
   private int mapOffsetX;
   private int mapOffsetY;
   private boolean fading;
   private boolean paused;
   private int dirX = 0;
   private int cooldown = 0;
   private int dirX2 = 0;
   private int dirY = 0;
   private int playerX;
   private int playerY;
   private int cursorY;
   private int drawY;
   private int facing = 0;
   private int pauseTimer = 0;
   private int attackState = 0;
   private int attackTimer;
   private int phase = 0;
   private int animFrame = 0;
   private int bulletCount = 0;
   private int fuelLevel = 0;
   private boolean dirtyFlag = false;
   private boolean aimed = false;
   private boolean canUseSpecial = false;
   private boolean bossActive = false;
   private boolean debugMode = false;
   private int lives;
   private short bossHealth;
   /**
    * Packed little-endian shorts; restoreSaveData reads 14-short records from it at offset (122 +
    * 70*slot + 14*position) shorts.
    */
   private byte[] saveBuffer;
   private int ammo;
   private short[] flags;
   private short[] spriteData;
   private short[] defaultSlotData;
   private short[] playerStats;
   private short[] flags2;
   private boolean bossAlive = false;
   private boolean bossDefeated = false;
   private short[] animData;
   private int effectIndex = 0;
   private short[] activeObjects;
   private short[] counts;
   private int frameTick;
   private int cameraX;
   private int cameraY;
   private int menuCancel;
   private int pickupY;
   private int bonusX;
   private int bonusY;
   private int menuY;
   private int nextScene;
   private int helpPage2;
   private int cursorCol;
   private int cursorRow;
   private int fontHeight;
   private int idleTimer;
   private boolean dirtyTiles;
   /**
    * Per-sound play counters: initSounds zeroes them and playQueuedSound increments one on each
    * play. The lowest loaded count picks which player to free.
    */
   private int[] colorTable;
   /**
    * Upper bound on loaded players: it starts at 9, and initSounds lowers it to the index at which
    * player creation first threw MediaException.
    */
   private int letterSpacing = 9;
   /**
    * Six characters of name entry; fontHeight is the count of characters entered so far, from 0 to
    * 6.
    */
   private char[] nameBuffer;
   private String nameText = null;
   private int loopCounter;
   private int menuItemCount;
   private int menuWidth;
   private int menuHeight;
   private short[] animDelays;
   private Player[] players;
   /**
    * Ten (sound, countdown) byte pairs, where a sound byte of -1 marks a free slot.
    */
   private byte[] soundQueue;
   private boolean menuOpen = false;

   /**
    * Loads the record at the current position of slot flags[3] into defaultSlotData and keeps its
    * element 8 in ammo. Example: slot 1 at position 2 reads 14 shorts from byte (122 + 70 + 28) *
    * 2 = 440. Each slot spans 70 shorts, so it holds five 14-short records.
    */
   private void restoreSaveData() {
      this.readShorts(this.saveBuffer, (122 + 70 * this.flags[3] + 14 * this.getSlotPosX(this.flags[3])) * 2, this.defaultSlotData, 14);
      this.ammo = this.defaultSlotData[8];
   }

   /**
    * Stores each short low byte first. 0x1234 becomes 0x34 then 0x12, so off advances by 2*len,
    * and the caller must leave that much room.
    */
   private void writeShorts(byte[] data, int off, short[] src, int len) {
      for(int i = 0; i < len; ++i) {
         data[off++] = (byte)(src[i] & 255);
         data[off++] = (byte)(src[i] >> 8 & 255);
      }
   }

   /**
    * Inverse of writeShorts. Masking the low byte with 255 stops sign extension: bytes 0x34, 0x12
    * rebuild 0x1234, and bytes 0xFF, 0x00 give 255 rather than -1.
    */
   private void readShorts(byte[] data, int off, short[] dst, int len) {
      for(int i = 0; i < len; ++i) {
         dst[i] = (short)((short)data[off++] & 255);
         dst[i] |= (short)((short)(data[off++] << 8) & '\uff00');
      }
   }

   /**
    * Tries to create and prefetch all nine players. The first MediaException ends the loop, so
    * sounds at that index and later stay null and are loaded on demand by playQueuedSound. An
    * IOException also ends the loop, but leaves letterSpacing at 9.
    */
   private void initSounds() {
      int index;
      this.players = new Player[9];
      this.colorTable = new int[9];

      // Nulls and zero counts let playQueuedSound tell a player that never loaded from one that is
      // ready.
      for(index = 0; index < 9; ++index) {
         this.players[index] = null;
         this.colorTable[index] = 0;
      }

      try {
         for(index = 0; index < 9; ++index) {
            this.players[index] = Manager.createPlayer(this.getClass().getResourceAsStream(this.soundFiles[index]), "audio/amr");
            this.players[index].prefetch();
            this.players[index].setLoopCount(1);
         }
      } catch (IOException e) {
      } catch (MediaException e) {
         // remember how many players the device could hold at once
         this.letterSpacing = index;
         // The failed player is released so its memory is free before the queue is used.
         if(this.players[index] != null) {
            this.players[index].deallocate();
            this.players[index].close();
            this.players[index] = null;
            System.gc();
         }
      }

      // each queue entry is a pair: sound index, priority countdown
      this.soundQueue = new byte[20];

      // Both bytes of every pair start at -1, so every slot starts free.
      for(int slot = 0; slot < 10; ++slot) {
         this.soundQueue[slot * 2 + 0] = -1;
         this.soundQueue[slot * 2 + 1] = -1;
      }

   }

   /**
    * Runs only while flags[1] is 1. Each call scans all queued entries and remembers the one with
    * the smallest countdown; ties go to the earliest slot because the test is strict. It then ages
    * every countdown below 100 and drops any that reach -1. The chosen entry plays only if no
    * player is started. Example: Explosion (6) and Pickup (9) queued together means Explosion is
    * picked. If a player stays busy, Explosion expires after seven calls, while a value-100 entry
    * waits indefinitely.
    */
   private void playQueuedSound() {
      if(this.flags[1] == 1) {
         byte sound = -1;
         // 101 sits above the highest priority value, 100, so any queued entry can be chosen.
         byte lowestPriority = 101;
         int queueSlot = 10;

         int i;
         // pick the queued sound with the lowest priority value and age the others
         for(int slot = 0; slot < 10; ++slot) {
            if(this.soundQueue[slot * 2 + 0] != -1) {
               if(this.soundQueue[slot * 2 + 1] < lowestPriority) {
                  lowestPriority = this.soundQueue[slot * 2 + 1];
                  sound = this.soundQueue[slot * 2 + 0];
                  queueSlot = slot;
               }

               // Aging happens after the comparison, so the winner is picked on its value before
               // this call's decrement.
               if(this.soundQueue[slot * 2 + 1] > -1 && this.soundQueue[slot * 2 + 1] < 100) {
                  --this.soundQueue[slot * 2 + 1];
                  if(this.soundQueue[slot * 2 + 1] == -1) {
                     this.soundQueue[slot * 2 + 0] = -1;
                  }
               }
            }
         }

         if(sound != -1) {
            boolean idle = true;

            // 400 is Player.STARTED
            for(i = 0; i < 9; ++i) {
               if(this.players[i] != null && this.players[i].getState() == 400) {
                  idle = false;
                  break;
               }
            }

            // Only one sound plays at a time. The slot is freed before start so a failed start
            // cannot leave it queued forever.
            if(idle) {
               this.soundQueue[queueSlot * 2 + 0] = -1;

               try {
                  ++this.colorTable[sound];
                  // A player that is already loaded is restarted directly, with no reload.
                  if(this.players[sound] != null) {
                     this.players[sound].start();
                     return;
                  }

                  // free the least played loaded sound when all player slots are in use
                  i = Integer.MAX_VALUE;
                  int leastPlayed = 9;
                  int loadedCount = 0;

                  // Finds the loaded player with the fewest plays. leastPlayed stays 9 when
                  // nothing is loaded.
                  for(int j = 0; j < 9; ++j) {
                     if(this.players[j] != null) {
                        ++loadedCount;
                        if(this.colorTable[j] < i) {
                           i = this.colorTable[j];
                           leastPlayed = j;
                        }
                     }
                  }

                  // A player is freed only when the loaded count has reached the limit found by
                  // initSounds. Below that limit, a new player is just added.
                  if(loadedCount == this.letterSpacing && leastPlayed < 9 && this.players[leastPlayed] != null) {
                     this.players[leastPlayed].deallocate();
                     this.players[leastPlayed].close();
                     this.players[leastPlayed] = null;
                     System.gc();
                  }

                  this.players[sound] = Manager.createPlayer(this.getClass().getResourceAsStream(this.soundFiles[sound]), "audio/amr");
                  this.players[sound].prefetch();
                  this.players[sound].setLoopCount(1);
                  this.players[sound].start();
                  return;
               } catch (IOException e) {
                  return;
               } catch (MediaException e) {
                  // On failure the half-built player is closed and nulled, so the next request for
                  // this sound tries a fresh load.
                  if(this.players[sound] != null) {
                     this.players[sound].deallocate();
                     this.players[sound].close();
                     this.players[sound] = null;
                     System.gc();
                  }
                  return;
               }

            }
         }
      }
   }

   /**
    * Clears only the sound bytes. The countdown bytes are left as they are, but queueSound
    * rewrites both bytes before a slot is reused.
    */
   private void clearSoundQueue() {
      for(int slot = 0; slot < 10; ++slot) {
         this.soundQueue[slot * 2 + 0] = -1;
      }

   }

   /**
    * Takes the first free slot, or drops the sound silently when all ten are busy or flags[1] is
    * not 1. The same sound may be queued more than once.
    */
   private void queueSound(int sound) {
      if(this.flags[1] == 1) {
         for(int slot = 0; slot < 10; ++slot) {
            if(this.soundQueue[slot * 2 + 0] == -1) {
               this.soundQueue[slot * 2 + 0] = (byte)sound;
               this.soundQueue[slot * 2 + 1] = this.soundPriority[sound];
               break;
            }
         }

      }
   }

   /**
    * Screens below 11 are lists. Keys -1 and -2 move the highlight, wrapping at the item count
    * taken from dataFlags[screen*5+3]. Example: with 7 items, -1 on row 0 gives 6, and -2 on row 6
    * gives 0. A select key acts on the row, and -7 backs out one level. Screens 11 and above each
    * handle their own keys in the else branch.
    */
   private void onMenuKey(int key) {
      if(this.frameTick < 11) {
         if(key == -1) {
            this.animTimers[this.frameTick * 1 + 0] -= 1;
            if(this.animTimers[this.frameTick * 1 + 0] < 0) {
               this.animTimers[this.frameTick * 1 + 0] = (short)((this.dataFlags[this.frameTick * 5 + 3] & 255) - 1);
            }

            return;
         }

         if(key == -2) {
            this.animTimers[this.frameTick * 1 + 0] += 1;
            if(this.animTimers[this.frameTick * 1 + 0] > (this.dataFlags[this.frameTick * 5 + 3] & 255) - 1) {
               this.animTimers[this.frameTick * 1 + 0] = 0;
            }

            return;
         }

         short selection = this.animTimers[this.frameTick * 1 + 0];
         if(this.isSelectKey(key)) {
            if(this.frameTick == 0) {
               if(selection == 0) {
                  // Switching gameState to 2 with frameCounter 13 leaves the menus. Keys received
                  // after that no longer reach this method.
                  this.frameCounter = 13;
                  this.gameState = 2;
               } else if(selection == 1) {
                  // Loads the record at the current position and opens screen 11, where -3 and -4
                  // step through the records.
                  this.restoreSaveData();
                  this.frameTick = 11;
               } else if(selection == 2) {
                  this.lives = 0;
                  this.frameTick = 15;
               } else if(selection == 3) {
                  this.frameTick = 1;
                  this.animTimers[this.frameTick * 1 + 0] = 0;
               } else if(selection == 5) {
                  this.frameTick = 10;
                  this.animTimers[this.frameTick * 1 + 0] = 0;
               } else if(selection == 4) {
                  this.loopCounter = 180;
                  this.frameTick = 23;
               } else if(selection == 6) {
                  this.game.quit();
               }
            } else if(this.frameTick == 1) {
               if(selection == 0) {
                  this.saveFlags();
                  this.frameTick = 8;
                  this.animTimers[this.frameTick * 1 + 0] = 0;
               } else if(selection == 1) {
                  this.frameTick = 4;
                  this.animTimers[this.frameTick * 1 + 0] = 0;
                  if(this.bossAlive) {
                     this.frameTick = 5;
                     this.animTimers[this.frameTick * 1 + 0] = 0;
                  }
               }
            } else if(this.frameTick == 2) {
               if(selection == 1) {
                  this.frameCounter = 13;
                  this.gameState = 2;
               } else if(selection == 0) {
                  this.setSlotPosX(this.flags[3], this.getSlotPosX(this.flags[3]) + 1);
                  this.frameCounter = 13;
                  this.gameState = 2;
               } else if(selection == 2) {
                  this.frameTick = 0;
               }
            } else if(this.frameTick == 3) {
               if(selection == 2) {
                  this.frameCounter = 13;
                  this.gameState = 2;
               } else if(selection == 0) {
                  // commitSlot runs first, and the save then happens with the position bumped by
                  // one. The position is put back afterwards, so the stored record points past
                  // this one while the in-memory position is unchanged.
                  this.commitSlot();
                  this.setSlotPosX(this.flags[3], this.getSlotPosX(this.flags[3]) + 1);
                  this.saveIfDirty();
                  this.setSlotPosX(this.flags[3], this.getSlotPosX(this.flags[3]) - 1);
                  this.frameTick = 17;
                  this.nextScene = 2;
                  this.animTimers[this.nextScene * 1 + 0] = 0;
                  this.helpPage2 = 45;
               } else if(selection == 1) {
                  this.setSlotPosX(this.flags[3], this.getSlotPosX(this.flags[3]) + 1);
                  this.frameCounter = 13;
                  this.gameState = 2;
               } else if(selection == 3) {
                  this.frameTick = 0;
               }
            } else if(this.frameTick == 4) {
               if(selection == 0) {
                  // Opens the confirmation screen 9. Confirming returns to screen 4 and resets
                  // enemy slot 0 or 1, depending on the row chosen here.
                  this.openSubmenu(4, 4, selection, 61, 63);
               } else if(selection == 1) {
                  this.openSubmenu(4, 4, selection, 62, 63);
               }
            } else if(this.frameTick == 5) {
               if(selection == 0) {
                  this.openSubmenu(5, 5, selection, 61, 63);
               } else if(selection == 1) {
                  this.openSubmenu(5, 5, selection, 62, 63);
               } else if(selection == 2) {
                  // Clears the code flags and falls back to screen 4. Screen 5 is only offered
                  // while bossAlive is set.
                  this.clearCodeFlags();
                  this.frameTick = 4;
                  this.animTimers[this.frameTick * 1 + 0] = 0;
               }
            } else if(this.frameTick == 6) {
               if(selection == 0) {
                  // Confirming here leads to screen 0 with no enemy slot reset, because the origin
                  // screen saved by openSubmenu is 6.
                  this.openSubmenu(0, 6, selection, 56, 255);
               } else if(selection == 1) {
                  this.saveFlags();
                  this.frameTick = 7;
                  this.animTimers[this.frameTick * 1 + 0] = 0;
               }
            } else if(this.frameTick == 7) {
               // Commits option changes. With sound switched off, anything still queued is dropped
               // so it cannot play later.
               this.saveIfDirty();
               if(this.flags[1] == 0) {
                  this.clearSoundQueue();
               }

               this.frameTick = 17;
               this.nextScene = 6;
               this.helpPage2 = 45;
            } else if(this.frameTick == 8) {
               this.saveIfDirty();
               if(this.flags[1] == 0) {
                  this.clearSoundQueue();
               }

               this.frameTick = 17;
               this.nextScene = 1;
               this.helpPage2 = 45;
            } else if(this.frameTick == 9) {
               if(selection == 0) {
                  // cameraY, pickupY and bonusX were set by openSubmenu to the target screen,
                  // origin screen and chosen row.
                  this.frameTick = this.cameraY;
                  if(this.pickupY == 4 && this.bonusX == 0 || this.pickupY == 5 && this.bonusX == 0) {
                     this.initEnemySlot(0);
                     this.saveIfDirty();
                     this.frameTick = 17;
                     this.nextScene = this.cameraY;
                     this.helpPage2 = 46;
                  } else if(this.pickupY == 4 && this.bonusX == 1 || this.pickupY == 5 && this.bonusX == 1) {
                     this.initEnemySlot(1);
                     this.saveIfDirty();
                     this.frameTick = 17;
                     this.nextScene = this.cameraY;
                     this.helpPage2 = 46;
                  }
               } else if(selection == 1) {
                  this.frameTick = this.menuCancel;
               }
            } else if(this.frameTick == 10) {
               // Screens 20 to 22 page through menuItemCount pages with menuWidth as the current
               // page, starting at page 0. The value set in menuHeight differs per screen.
               this.menuWidth = 0;
               if(selection == 0) {
                  this.menuItemCount = 5;
                  this.menuHeight = 0;
                  this.frameTick = 20;
               } else if(selection == 1) {
                  this.menuItemCount = 4;
                  this.menuHeight = 5;
                  this.frameTick = 21;
               } else if(selection == 2) {
                  this.menuItemCount = 10;
                  this.menuHeight = 9;
                  this.frameTick = 22;
               }
            }
         } else if(key == -7) {
            if(this.frameTick == 1 || this.frameTick == 10) {
               this.frameTick = 0;
               return;
            }

            if(this.frameTick == 4 || this.frameTick == 5) {
               this.frameTick = 1;
               return;
            }

            // Returning to play clears all direction inputs so that no move held before the menu
            // carries on. cooldown becomes 1 only in phase 0.
            if(this.frameTick == 6) {
               if(this.phase == 0) {
                  this.cooldown = 1;
               } else {
                  this.cooldown = 0;
               }

               this.dirX = 0;
               this.dirX2 = 0;
               this.dirY = 0;
               this.gameState = 3;
               this.fading = false;
               this.paused = true;
               return;
            }

            if(this.frameTick == 7) {
               // Cancel undoes option edits by restoring the values saved by saveFlags before the
               // screen opened.
               this.restoreFlags();
               this.frameTick = 6;
               return;
            }

            if(this.frameTick == 8) {
               this.restoreFlags();
               this.frameTick = 1;
               return;
            }

            if(this.frameTick == 9) {
               this.frameTick = this.menuCancel;
            }
         } else if(key == -4 || key == -3) {
            if(this.frameTick == 8) {
               if(selection == 1) {
                  if(key != -4) {
                     this.previousAnimPhase();
                  } else {
                     this.toggleAnimPhase();
                  }
               } else if(selection == 2) {
                  this.toggleFacing();
               } else if(selection == 0) {
                  this.toggleAlternate();
               }

               return;
            }

            if(this.frameTick == 7) {
               if(selection == 1) {
                  if(key != -4) {
                     this.previousAnimPhase();
                  } else {
                     this.toggleAnimPhase();
                  }
               } else if(selection == 0) {
                  this.toggleAlternate();
               }
            }
         }
      } else {
         // Screen 11 browses records: -4 moves toward getSlotPosY and -3 moves toward 0, each
         // reloading the record. Select or -7 returns to screen 0, and any other key does nothing.
         if(this.frameTick == 11) {
            if(key != -7 && !this.isSelectKey(key)) {
               if(key != -4) {
                  if(key == -3) {
                     if(this.getSlotPosX(this.flags[3]) > 0) {
                        this.setSlotPosX(this.flags[3], this.getSlotPosX(this.flags[3]) - 1);
                        this.restoreSaveData();
                     }

                     return;
                  }
               } else {
                  if(this.getSlotPosX(this.flags[3]) < this.getSlotPosY(this.flags[3])) {
                     this.setSlotPosX(this.flags[3], this.getSlotPosX(this.flags[3]) + 1);
                     this.restoreSaveData();
                  }

                  return;
               }
            } else {
               this.frameTick = 0;
               this.animTimers[this.frameTick * 1 + 0] = 0;
               return;
            }
         } else if(this.frameTick == 12) {
            if(this.isSelectKey(key)) {
               // The current position is the last filled one, so the filled count grows by one and
               // the record is saved the same way as in screen 3.
               if(this.getSlotPosX(this.flags[3]) == this.getSlotPosY(this.flags[3])) {
                  this.setSlotPosY(this.flags[3], this.getSlotPosY(this.flags[3]) + 1);
                  this.commitSlot();
                  this.setSlotPosX(this.flags[3], this.getSlotPosX(this.flags[3]) + 1);
                  this.saveIfDirty();
                  this.setSlotPosX(this.flags[3], this.getSlotPosX(this.flags[3]) - 1);
                  this.frameTick = 2;
                  this.animTimers[this.frameTick * 1 + 0] = 0;
               } else if(!this.bossAlive) {
                  this.frameTick = 3;
                  this.animTimers[this.frameTick * 1 + 0] = 0;
               } else {
                  this.frameTick = 2;
                  this.animTimers[this.frameTick * 1 + 0] = 0;
               }
            }

            return;
         } else if(this.frameTick != 13 && this.frameTick != 14) {
            if(this.frameTick == 15 || this.frameTick == 23) {
               if(key == -7) {
                  this.frameTick = 0;
                  return;
               }
            } else if(this.frameTick == 19) {
               if(this.isSelectKey(key)) {
                  this.frameTick = 0;
                  return;
               }
            } else if(this.frameTick == 16) {
               if(key == -7) {
                  if(this.bossDefeated) {
                     this.bossDefeated = false;
                     this.gameState = 3;
                     this.fading = false;
                     this.paused = true;
                     this.dirX = 0;
                     this.cooldown = 0;
                     this.dirX2 = 0;
                     this.dirY = 0;
                  } else {
                     // cameraX holds the screen to return to; screen 4 is replaced by screen 5.
                     this.frameTick = this.cameraX;
                     if(this.frameTick == 4) {
                        this.frameTick = 5;
                     }
                  }

                  return;
               }
            } else if(this.frameTick == 17) {
               if(this.isSelectKey(key)) {
                  this.frameTick = this.nextScene;
                  return;
               }
            } else if(this.frameTick == 18) {
               if(this.isSelectKey(key)) {
                  // the last cell of the grid deletes the previous letter
                  if(this.cursorCol == 7 & this.cursorRow == 4) {
                     if(this.fontHeight > 0) {
                        --this.fontHeight;
                        this.nameBuffer[this.fontHeight] = this.stringTable[4].charAt(this.fontHeight);
                     }
                  } else if(this.fontHeight < 6) {
                     // Letters are read row by row. Example: row 2, column 3 gives index 19 in
                     // stringTable[65].
                     int letter = this.cursorRow * 8 + this.cursorCol;
                     this.nameBuffer[this.fontHeight++] = this.stringTable[65].charAt(letter);
                  }
               } else if(key == -7) {
                  // Unused positions are padded with spaces so the stored name is always six
                  // characters.
                  if(this.fontHeight < 6) {
                     for(int pos = this.fontHeight; pos < 6; ++pos) {
                        this.nameBuffer[pos] = ' ';
                     }
                  }

                  this.nameText = new String(this.nameBuffer);
                  this.setSlotName(this.flags[3], this.lives, this.nameText);
                  this.saveIfDirty();
                  this.frameTick = 19;
               } else {
                  this.moveNameCursor(key);
               }
            } else if(this.frameTick == 20 || this.frameTick == 21 || this.frameTick == 22) {
               if(key == -7) {
                  this.frameTick = 10;
                  return;
               }

               if(key == -4) {
                  if(this.menuWidth < this.menuItemCount - 1) {
                     ++this.menuWidth;
                  }

                  return;
               }

               if(key == -3) {
                  if(this.menuWidth > 0) {
                     --this.menuWidth;
                  }

                  return;
               }
            } else if(this.frameTick == 24) {
               if(this.isSelectKey(key)) {
                  this.frameTick = 14;
                  return;
               }
            } else if(this.frameTick == 25) {
               if(this.isSelectKey(key)) {
                  this.game.quit();
                  return;
               }
            }
         } else if(this.isSelectKey(key)) {
            if(!this.bossAlive) {
               this.frameTick = 0;
               // defaultSlotData[8] was loaded into ammo by restoreSaveData. The slot is saved
               // only when playerStats[8] exceeds it.
               if(this.playerStats[8] > this.ammo) {
                  this.commitSlot();
                  this.saveIfDirty();
               }

               // When findSlotIndex returns true, a record is inserted and name entry starts on
               // screen 18.
               if(this.findSlotIndex(this.playerStats[8])) {
                  this.insertSlot(this.playerStats[8]);
                  this.resetNameEntry();
                  this.frameTick = 18;
               }
            } else {
               this.frameTick = 0;
               this.bossDefeated = false;
            }

            return;
         }

      }
   }

   /**
    * Three key codes count as select: -6, -5 and 53.
    */
   private boolean isSelectKey(int key) {
      return key == -6 || key == -5 || key == 53;
   }

   /**
    * Key repeats while the name grid is open only move the cursor; letters are chosen by key
    * presses in onMenuKey.
    */
   private void onNameKey(int key) {
      if(this.frameTick == 18) {
         this.moveNameCursor(key);
      }

   }

   /**
    * With no stored name, the cursor starts at the top-left cell and the placeholder from
    * stringTable[4] is shown. Otherwise the cursor starts on the delete cell, and the length stops
    * at the first space. Example: "BOB   " gives length 3, and the buffer is shown as "BOB___"
    * because spaces become '_'.
    */
   private void resetNameEntry() {
      if(this.nameText == null) {
         this.cursorCol = 0;
         this.cursorRow = 0;
         this.fontHeight = 0;

         for(int i = 0; i < 6; ++i) {
            this.nameBuffer[i] = this.stringTable[4].charAt(i);
         }

      } else {
         this.cursorCol = 7;
         this.cursorRow = 4;
         this.fontHeight = 6;

         for(int i = 0; i < 6; ++i) {
            this.nameBuffer[i] = this.nameText.charAt(i);
            if(this.fontHeight == 6 && this.nameBuffer[i] == 32) {
               this.fontHeight = i;
            }

            if(this.nameBuffer[i] == 32) {
               this.nameBuffer[i] = 95;
            }
         }

      }
   }

   /**
    * Columns wrap within 0..7 and rows within 0..4, which matches the 8x5 letter grid used by
    * onMenuKey.
    */
   private void moveNameCursor(int key) {
      if(key != -4) {
         if(key != -3) {
            if(key == -1) {
               --this.cursorRow;
               if(this.cursorRow < 0) {
                  this.cursorRow = 4;
                  return;
               }

               return;
            }

            if(key == -2) {
               ++this.cursorRow;
               if(this.cursorRow > 4) {
                  this.cursorRow = 0;
                  return;
               }

               return;
            }
         } else {
            --this.cursorCol;
            if(this.cursorCol < 0) {
               this.cursorCol = 7;
            }
         }

      } else {
         ++this.cursorCol;
         if(this.cursorCol > 7) {
            this.cursorCol = 0;
         }

      }
   }

   /**
    * Sets up confirmation screen 9. The origin screen goes in pickupY, the chosen row in bonusX,
    * the confirm target in cameraY and the cancel target in menuCancel. The last two arguments are
    * kept in bonusY and menuY.
    */
   private void openSubmenu(int confirmScene, int cancelScene, int option, int bonusY, int menuY) {
      this.pickupY = this.frameTick;
      this.bonusX = (short)option;
      this.cameraY = (short)confirmScene;
      this.menuCancel = (short)cancelScene;
      this.bonusY = bonusY;
      this.menuY = menuY;
      this.frameTick = 9;
      this.animTimers[this.frameTick * 1 + 0] = 0;
   }

   /**
    * Any key resets idleTimer to 138. Direction keys are ignored once bossActive is set, but
    * action keys still work. Note that key -1 sets dirY to +1, and -2 sets it to -1.
    */
   private void onGameKey(int key) {
      this.idleTimer = 138;
      if(!this.bossActive) {
         if(key == -3) {
            this.dirX2 = -1;
            this.dirX = this.dirX2;
            return;
         }

         if(key == -4) {
            this.dirX2 = 1;
            this.dirX = this.dirX2;
            return;
         }

         if(key == -1) {
            this.dirY = 1;
            // In phase 1 the vertical direction is copied into cooldown as well.
            if(this.phase == 1) {
               this.cooldown = this.dirY;
            }

            return;
         }

         if(key == -2) {
            this.dirY = -1;
            if(this.phase == 1) {
               this.cooldown = this.dirY;
            }

            return;
         }
      }

      if(key == this.cheatKeyCodes[this.flags[0] * 4 + 0]) {
         // Rotates facing through eight steps, wrapping 7 to 0, and marks dirtyFlag.
         ++this.facing;
         if(this.facing >= 8) {
            this.facing = 0;
         }

         this.dirtyFlag = true;
      } else if(key == this.cheatKeyCodes[this.flags[0] * 4 + 1]) {
         --this.facing;
         if(this.facing < 0) {
            this.facing = 7;
         }

         this.dirtyFlag = true;
      } else if(key == this.cheatKeyCodes[this.flags[0] * 4 + 2]) {
         if(this.attackState == 0) {
            // The ammo count that is checked depends on playerStats[5]: element 3 when it is 1,
            // and element 1 otherwise. flags2[2] being 1 allows the attack without ammo.
            if(this.playerStats[5] == 1) {
               if(this.playerStats[3] > 0 || this.flags2[2] == 1) {
                  this.attackState = 1;
                  this.attackTimer = 6;
               }
            } else if(this.playerStats[1] > 0 || this.flags2[2] == 1) {
               this.attackState = 1;
               this.attackTimer = 4;
            }

            // A press clears aimed, while a held repeat in onKeyHeld sets it.
            this.aimed = false;
         }
      } else if(key == this.cheatKeyCodes[this.flags[0] * 4 + 3]) {
         if(this.playerStats[5] == 1) {
            this.playerStats[5] = 0;
            this.queueSound(0);
            if(this.fuelLevel != 0 && this.playerStats[7] < 2) {
               int objectIndex = this.spawnObject(224, this.playerX - 64, this.playerY - 64);
               if(objectIndex != -1) {
                  // Packs playerStats[7] into the top five bits and the low ten bits of
                  // playerStats[6] into the rest. Example: 1 and 300 give 2048 | 300 = 2348.
                  this.activeObjects[objectIndex + 14] = (short)(this.playerStats[7] << 11 & 63488 | this.playerStats[6] & 1023);
               }
            } else {
               // Addition binds tighter than the shift, so the position is (cursorY + mapOffsetX)
               // * 4 and (drawY + mapOffsetY) * 4. The second effect sits 8 units lower before
               // scaling.
               this.spawnEffect(696, this.cursorY + this.mapOffsetX << 2, this.drawY + this.mapOffsetY << 2, this.pauseTimer, this.facing + this.animData[696] + 1, -1);
               this.spawnEffect(720, this.cursorY + this.mapOffsetX << 2, this.drawY + 8 + this.mapOffsetY << 2, 0, 0, -1);
            }

            if(this.isBlockedVertically(this.playerX, this.playerY)) {
               this.playerY += 0;
            }

            this.attackState = 0;
         } else if(this.canUseSpecial) {
            // Once set, this stops direction keys here and in onKeyHeld.
            this.bossActive = true;
         } else if(this.attackState == 0) {
            if(this.playerStats[3] > 0 || this.flags2[2] == 1) {
               this.attackState = 2;
               this.attackTimer = 8;
            }

            this.aimed = false;
         }
      }

   }

   /**
    * During play, -7 empties the sound queue and opens pause screen 6 with its first row
    * highlighted. Other keys reach onGameKey only in phases 0 and 1.
    */
   private void onKeyEvent(int key) {
      if(this.gameState == 3) {
         if(key == -7) {
            this.clearSoundQueue();
            this.aimed = false;
            this.gameState = 1;
            this.frameTick = 6;
            this.animTimers[this.frameTick * 1 + 0] = 0;
            return;
         }

         if(this.phase == 0 || this.phase == 1) {
            this.onGameKey(key);
            return;
         }
      } else if(this.gameState == 1) {
         this.onMenuKey(key);
         // frameTick is read after onMenuKey, so the test uses the screen the key led to.
         if(this.frameTick != 16) {
            this.matchCodeKey(key);
            return;
         }
      }

   }

   /**
    * Handles repeats. The vertical direction is refreshed, and held action keys start attacks with
    * aimed set. Horizontal keys are not handled here, so the horizontal direction comes only from
    * onGameKey.
    */
   private void onKeyHeld(int key) {
      if(this.gameState == 3) {
         this.idleTimer = 138;
         if(!this.bossActive) {
            if(key == -1) {
               this.dirY = 1;
               return;
            }

            if(key == -2) {
               this.dirY = -1;
               return;
            }
         }

         if(key == this.cheatKeyCodes[this.flags[0] * 4 + 2]) {
            if(this.attackState == 0) {
               if(this.playerStats[5] == 1) {
                  if(this.playerStats[3] > 0 || this.flags2[2] == 1) {
                     this.attackState = 1;
                     this.attackTimer = 6;
                     this.aimed = true;
                  }
               } else if(this.playerStats[1] > 0 || this.flags2[2] == 1) {
                  this.attackState = 1;
                  this.attackTimer = 4;
                  this.aimed = true;
               }
            }
         } else if(key == this.cheatKeyCodes[this.flags[0] * 4 + 3] && this.playerStats[5] == 0 && this.attackState == 0 && (this.playerStats[3] > 0 || this.flags2[2] == 1)) {
            this.attackState = 2;
            this.attackTimer = 8;
            this.aimed = true;
            return;
         }
      } else if(this.gameState == 1) {
         this.onNameKey(key);
      }

   }
}
