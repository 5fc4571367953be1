/*
 * Plays built-in tone sequences and vibrates the phone through the Nokia sound and device-control
 * APIs. A static block records when the class loads whether tone and WAV formats are supported.
 * createSound returns null without tone support. alert plays the message tone and waits, then
 * starts this thread, whose run vibrates.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public class Notifier extends Thread {
  
  private static boolean toneSupported = false;
  private static boolean waveSupported = false;
  
  static {
    int formats[] = Sound.getSupportedFormats();
    for (int i=0; i<formats.length; i++) {
      if (formats[i] == Sound.FORMAT_TONE) toneSupported = true;
      else if (formats[i] == Sound.FORMAT_WAV) waveSupported = true;
    }
  }
  
 public void run() {
    try {
      DeviceControl.startVibra(100, 500);
      Thread.sleep(100);
    } catch (Exception e) {}
 }
  
 /**
  * alert calls start, so one Notifier can vibrate once; starting the same thread a second time
  * throws IllegalThreadStateException, so each vibration needs a new instance.
  */
 public void alert(boolean vibra, boolean sound, boolean soundLED) {
   //alert the user
  
   //play the sound
    if (sound == true) {
      try {
    // Without tone support createSound returns null and play throws; the catch absorbs it, so
    // there is neither a sound nor the 500 ms wait.
    createSound(2).play(1);
    Thread.sleep(500);
      } catch (Exception e) {}
    }
    
    if (vibra == true) {
      start();
    }
    
 }
 
 /*
 * Creates one of the built-in tone sequences
 *
 * @param type 1 or 2
 * @return Sound object, or null if tones are not supported
 */
 public static Sound createSound(int type) {
   
   Sound sound = null;
   int gain = 200;

   if (toneSupported == false) return null;
   
   //pick the tone sequence
   switch (type) {
     case 1:
       byte onlineSound[] = {
	 0x02, 0x4a, 0x3a, 0x40, 0x04, 0x00, 0x19, 0x1a, 0x56, 0x04, 
	 0x60, (byte)0x83, 0x55, 0x2a, (byte)0x94, (byte)0x95, (byte)0x81, 0x18, 
	 0x20, (byte)0xd4, 0x0a, (byte)0xa0, 0x00};
       sound = new Sound(onlineSound, Sound.FORMAT_TONE);
       gain = 200;
       break;
     case 2:
       byte msgSound[] = {
	2, 74, 58, 64, 4, 0, 17, 24, 
	(byte)0xA2, (byte)0x94, 
	33, 02, 20, 41, 
	66, 20, 41, 64, 0};
       sound = new Sound(msgSound, Sound.FORMAT_TONE);
       gain = 200;
       break; 
   }   
    
   //set the volume
   if (sound != null) {
     sound.setGain(gain);
     return sound;
   }
   else return null;
 }
  
 public void playSound(boolean sound) {
    //play the sound
    if (sound == true) {
      try {
    createSound(1).play(1);
      } catch (Exception e) {}
    }
 }
 
}
