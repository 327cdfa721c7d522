/*
 * Processing sketch that drives up to 64 servo channels, four boards of 16, over a serial port at
 * 115200 baud. Mouse and key handlers map screen coordinates to actions that edit the per-channel
 * value and limit arrays and queue text commands through usbPortWrite into usbBuff. draw()
 * repaints only when drawFlag is set, flushes usbBuff in chunks via usbPortOp every usbInt ms, and
 * runs a 20 ms tick for pings, held-button auto-repeat and dither. serialEvent reassembles
 * incoming lines and, for lines starting with '#', loads the frequency and the board-0 limit and
 * value arrays. AppMode 0 to 3 picks the command set, default ranges and background image.
 */
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;

public class Proc_16Ch_Controller extends PApplet {

  /**
   * Valid only while comFlag is positive; each direct write and each flush path checks comFlag
   * before touching it.
   */
  Serial usbPort;

  String Released$ = "22/07/2024";

  /**
   * Shared UI state. Board (0..3) picks which 16 of the 64 channel slots are shown, at offset
   * Board*16. servoTgt is the absolute slot 0..63 being edited. mDwn is a tick countdown for
   * held-button auto-repeat. JoyX0..JoyX1 is the slider track in pixels. servoLL/servoUL are the
   * mode-wide bounds for limit edits. TR/TG/TB is the text colour used by the text helpers.
   */
  int AppMode = 0, BB = 255, BG = 255, Board = 0, BR = 255, Ch_Cnt = 0,
  comFlag = 0, comListLength = 0, comPnt = 0,
  DitherCnt = 25, DitherOffset = 0, DitherPhase = 0, DitherVal = 1,
  drawFlag = 1, ExpReqCnt = 0, Font = 13, Freq = 50,
  index = 0, interval = 20, JoyX0 = 259, JoyX1 = 656, keyDwn = 0, LastVal, LF = 10,
  mDwn = 0,  mB, mON, mX, mXD,
  mY, memState,
  PingCnt = 0,
  servoLast = 0, servoLL = 50, servoOE = 1, servoTgt = 0, servoUL = 600,
  sliderDwn = 0, speedTQ = 0, TB = 0, TG = 0, TR = 0, 
  usbLen = 0;

  /**
   * data_loaded turns true only once the upper-limit line arrives. Loaded turns true at the end of
   * setup, so slider maths still runs during setup before any port is open.
   */
  boolean data_loaded = false, DFU = false, Dither = false, keySHIFT = false, Loaded = false;
  
  /**
   * Last crosshair position drawn, so the crosshair overlay is redrawn only when the mouse has
   * moved.
   */
  int mXL, mYL;

PImage  img, imgA, imgB;

  /**
   * Texts shown in the bottom status fields: channel, port name, last received line and last
   * queued command.
   */
  String msgCh = "0", msgCOM = "None", msgRx = "", msgTx = "";

  String CopyData = "";
  /**
   * data accumulates serial chunks until a line feed arrives. Rx$ holds the latest chunk.
   */
  String data = "", Rx$ = "";
  String comName = "";
  String CR = "\r\n";
  String Help$ = "", HelpLast$ = "";
  String usbBuff = "", usbMsg = "";

  /**
   * nextMillis drives the 20 ms tick and nextUsbMs drives the output flush schedule.
   */
  int nextMillis = 0, nextUsbMs = 0;

  /**
   * All per-channel arrays are indexed by Board*16 + row. memLamp holds states 0..4, which
   * drawMemlamps turns into colours.
   */
  boolean[] Ch_En = new boolean[64];

  int[] JoyXval = new int[64];
  int[] memLamp = new int[64];
  int[] memVal = new int[64];
  int[] memVLL = new int[64];
  int[] memVUL = new int[64];
  int[] servoVal = new int[64];
  int[] servoVLL = new int[64];
  int[] servoVUL = new int[64];

  /**
   * usbInt is the flush period in ms and usbPW the most characters sent per flush. WinAppCnt
   * counts idle flushes between keepalive messages.
   */
  int usbInt = 20;
  int usbPW = 64;
  int WinAppCnt = 0;
  
  /**
   * While msRun is true, msTimer holds the start time in millis. After stopping, it holds the
   * elapsed milliseconds.
   */
  boolean msRun = false;
  int msTimer = 0;

//  #######################################################################

  public void setup() {

    // Crosshair overlay starts hidden.
    mON = 0;
    // setMode loads mode-0 default arrays and slider positions. setXSlider does not bail out here
    // because Loaded is still false.
    setMode();
    ClearChEn();

// load images
    img = loadImage("16-Channel Controller.png");
    imgA = loadImage("16-Channel Controller A.png");
    imgB = loadImage("16-Channel Controller B.png");

    textSize(Font);

    // Opens a port at once. comPnt starts at 0 and is advanced before use, so with one port it
    // opens index 0, and with several it opens index 1.
    getCOMPort();

    println("Ready!");
    Loaded = true;

  }
  
//  ###########################################################################

  public void draw() {
 
    // While the millisecond timer runs, every frame is repainted so the elapsed count keeps
    // updating.
    if (msRun) drawFlag = 1;
 
    if (drawFlag > 0) {

      // Modes 2 and 3 drop the board, frequency, dither and OE widgets. Only mode 0 shows the
      // memory lamps.
      if (AppMode > 1) {
        background(imgB);
        drawBlankouts();
      }
      else if (AppMode == 1) {
        background(imgA);
        drawBlankouts();
        drawBrdNum();
        drawFreqMsg();
        drawDither();
        drawOElamp();
      }
      else {
        background(img);
        drawBrdNum();
        drawFreqMsg();
        drawDither();
        drawOElamp();
        drawMemlamps();
      }

      drawServoVal();
      drawLLMsg();
      drawULMsg();
      drawJoyX();
      drawCOMMsg();
      drawRxMsg();
      drawTxMsg();
      drawHelp();
      drawFlag = 0;
    }

    // Drawn after any repaint so the crosshair sits on top.
    if (mON > 0) drawMouseXY();
    
    // The flush schedule advances by usbInt. If it has fallen behind, for example after a stall,
    // it resyncs to now+usbInt rather than firing a burst of catch-up flushes. Output queued while
    // the port is closed is thrown away.
    if (millis() >= nextUsbMs) {
      nextUsbMs += usbInt;
      if (nextUsbMs < millis()) nextUsbMs = millis() + usbInt;
      if (comFlag > 0) usbPortOp(); else usbBuff = "";
    }
    
    // Fixed 20 ms tick. PingCnt reaching 50 means a "#" goes out about once a second.
    if (millis()-nextMillis >= interval) {
      nextMillis = millis();
      PingCnt++;
      if (PingCnt >= 50) {
        PingCnt = 0;
        if (comFlag > 0) usbPort.write("#");
      }
      // Held-button auto-repeat. mousePressed arms 25 ticks (about 0.5 s). After that, mouseDown
      // repeats the action at the last mouse position every 5 ticks (about 0.1 s) until release.
      if (mDwn > 0) {
        mDwn--;
        if (mDwn < 1) {
          mDwn = 5;
          mouseDown();
        }
      }
      else if (Dither && sliderDwn == 0) {
        DitherCnt--;
        if (DitherCnt < 1) {
          DitherCnt = 25;
          switch (DitherPhase) {
            case 0 : DitherOffset = DitherVal;  break;
            case 1 : DitherOffset = 0;  break;
            case 2 : DitherOffset = -DitherVal;  break;
            // Setting the phase to -1 lets the increment below wrap the cycle back to phase 0.
            case 3 : DitherOffset = 0;  DitherPhase=-1;  break;
          }
          DitherPhase++;
          drawFlag = 1;
          appendOffset();
        }
      } else {
        // While dither is off or paused, the counter and phase are held at their start, so
        // re-enabling waits a full 25 ticks before the first +offset.
        DitherCnt = 25;
        DitherPhase = 0;
      }
    }

  }

// ########################### mouse & key handlers ##############################

  public void keyPressed() {
    keyDwn = 1;
    if (keyCode == SHIFT) keySHIFT = true;
    // Arrow keys step every enabled channel on all boards, not just the selected one.
    if (keyCode == LEFT)  decActiveSliders();
    if (keyCode == RIGHT) incActiveSliders();
  }

  public void keyReleased() {
    // Releasing any key clears the SHIFT state used for 5-unit steps.
    keyDwn = 0;
    keySHIFT = false;
  }

  // ####################################################################

  public void mouseDragged() {
    mX = mouseX;
    mY = mouseY;
    // A drag left of x 780 cancels auto-repeat, so slider drags don't retrigger buttons. The
    // memory column at 784..810 keeps its hold timer running.
    if (mX < 780) mDwn = 0;
    if (sliderDwn > 0) readXSlider(servoTgt);
  }

  /**
   * Repeat handler called from draw, using the position of the last press or drag and the servoTgt
   * set at press time. Only buttons that make sense to repeat are listed here.
   */
  public void mouseDown() {

    // No repeats while a slider knob is being dragged.
    if (sliderDwn == 1) return;

    if (mY >= 12 && mY <= 37) {
      if (mX > 454 && mX < 469) decFreq();
      if (mX > 511 && mX < 525) incFreq();
      if (mX > 552 && mX < 567) decDither();
      if (mX > 610 && mX < 623) incDither();
    }
    
    // Holding a channel enable button copies that channel's enable state to the whole board, then
    // mDwn=0 stops further repeats. Holding a memory lamp stores the channel via MemHeld.
    if (mY >= 51 && mY <= 652) {
      if (mX < 61) {
        SetChEn();
        mDwn = 0;
      }
      if (mX >= 226 && mX < 243) decXSlider();
      if (mX > 672 && mX <= 687) incXSlider();
      if (mX > 139 && mX < 155) setLLValDwn();
      if (mX > 207 && mX < 223) setLLValUp();
      if (mX > 693 && mX < 709) setULValDwn();
      if (mX > 761 && mX < 777) setULValUp();
      if (mX > 784 && mX < 810) MemHeld();
    }

  }

  /**
   * Hover only refreshes the help line, plus the crosshair when it is on.
   */
  public void mouseMoved() {
    mX = mouseX;    mY = mouseY;
    Help_Message();
    if (mON > 0) drawFlag = 1;
  }

  public void mousePressed() {
    mX = mouseX;    mY = mouseY;
    // mDwn=25 arms the auto-repeat countdown that draw decrements.
    mB = mouseButton;    mDwn = 25;
    cursor(HAND);
    
    // The 10x10 corner toggles the crosshair. Turning it off returns at once. Turning it on falls
    // through to the normal hit tests.
    if (mX <= 10 && mY <= 10) {
      if (mON >= 1) {
         mON = 0;
         drawFlag = 1;
         return;
      } else {
         mON = 1;
      }
    }

    // Hit tests run in order and the first match returns. The title strip cycles the mode forward
    // on left click and backward otherwise.
    if (mX >= 12 && mX <= 270 && mY <= 38) {
      toggleMode();   
      return;  
    }

    // The board selector works in modes 0 and 1. The frequency and dither buttons work only in
    // mode 0.
    if (mY >= 12 && mY <= 37 && AppMode < 2) {
      if (mX > 401 && mX < 427) {
        chgBoard();
        return;
      }      
      
      if (AppMode < 1) {
        if (mX > 454 && mX < 469) {
          decFreq();
          return;
        }
        if (mX > 469 && mX < 511) {
          RstFreq();
          return;
        }
        if (mX > 511 && mX < 525) {
          incFreq();
          return;
        }
        if (mX > 552 && mX < 567) {
          decDither();
          return;
        }
        if (mX > 567 && mX < 610) {
          toggleDither();
          return;
        }
        if (mX > 610 && mX < 623) {
          incDither();
          return;
        }
      }
      
    }

    if (mY >= 8 && mY <= 42) {
      if (mX > 631 && mX < 677) {
        toggleOE();
        return;
      }
      if (mX > 701 && mX < 772) {
        sendRESET();
        return;
      }
    }

    if (mY >= 46 && mY <= 658) {
      // Maps y to a row in 612 px split into 16. mY=100 gives 54*16/612 = 1. mY=658 gives 16,
      // clamped to 15. The board offset then makes it an absolute slot.
      servoTgt = (mY-46)*16 / 612;
      if (servoTgt > 15) servoTgt = 15;
      servoTgt += Board*16;      
      if (mX < 61) {
        toggleChEn();
        // A longer 50-tick (about 1 s) hold before the repeat fires SetChEn, so a quick click
        // toggles one channel and a hold applies to the whole board.
        mDwn = 50;
        return;
      }
      if (mX > 139 && mX < 155) {
        setLLValDwn();
        return;
      }
      if (mX > 207 && mX < 223) {
        setLLValUp();
        return;
      }
      if (mX >= 226 && mX < 243) {
        decXSlider();
        return;
      }      
      if (mX > 672 && mX <= 687) {
        incXSlider();
        return;
      }
      // Checked after the step buttons, which overlap the track ends. mXD keeps the offset between
      // the click point and the knob centre, so the knob does not jump under the cursor.
      if (mX >= 243 && mX <= 672) {
        sliderDwn = 1;
        mXD = mX-JoyXval[servoTgt];
        readXSlider(servoTgt);
        return;        
      }
      if (mX > 693 && mX < 709) {
        setULValDwn();
        return;
      }      
      if (mX > 761 && mX < 777) {
        setULValUp();
        return;
      }      
      if (mX > 154 && mX < 208) {
        setLL();
        return;
      }
      if (mX > 708 && mX < 762) {
        setUL();
        return;
      }
      if (mX > 784 && mX < 810) {
        // A press only dims the lamp. Releasing within about 1 s recalls the stored values in
        // mouseReleased, while holding lets mouseDown call MemHeld to store.
        MemPressed();
        mDwn = 50;
        return;
      }
    }
    
//Select / deselect COM port    
    if (mX > 104 && mX < 187 && mY > 666 && mY < 691) {
      // Left click moves on to the next serial port in the list, wrapping round. Right click
      // closes the current one.
      if (mouseButton == LEFT) {
        getCOMPort();
        return;
      }
      else if (mouseButton == RIGHT) {
        closeCOMPort();
        return;
      }
    }
    
    // Copy button only in mode 0. Left and right click choose between two output formats.
    if (AppMode == 0 && mX > 701 && mX < 772 && mY >= 662 && mY <= 689) {
      copyToClipboard();
      return;    
    }

//set mode
    if (mX >= 13 && mX <= 50 && mY >= 682 && mY <= 722) {
      toggleMode();
      return;
    }

    // Timer box exists only in mode 3.
    if (AppMode == 3 && mX >= 696 && mX <= 779 && mY >= 665 && mY <= 691) {
      toggleMsTimer();
      return;
    }

    // Asks the board for its data for the current mode.
    if (mX >= 710 && mX <= 806 && mY >= 696 && mY <= 722) {
      sendExpRq();
      return;
    }

  }

  public void mouseReleased() {
    mX = mouseX;    mY = mouseY;
    cursor(ARROW);
    // mDwn is still positive only if the hold timer has not expired and MemHeld has not cleared
    // it. That marks a short press on the memory column, which means recall. Only x is checked
    // here.
    if (mDwn > 0 && mX > 784 && mX < 810) MemRecall();
    mDwn = 0;
    sliderDwn = 0;
    // DFU defers the help refresh from a timer toggle until release, so the hint reflects the new
    // timer state.
    if (DFU) {
      drawFlag = 1;
      Help_Message();
      DFU = false;
    }
  }

// ###################################################################################################

  public void serialEvent(Serial usbPort) {
    // Processing calls this as bytes arrive. Pushing nextUsbMs 10 ms ahead holds off outgoing
    // flushes while input is streaming in.
    nextUsbMs = millis()+10;
    Rx$ = usbPort.readString();
    print(Rx$);
    data += Rx$;
    // Nothing is parsed until a line feed has arrived. Partial chunks just accumulate in data.
    int ArdDone = data.indexOf(LF);
    if (ArdDone >= 0) {
      // Lines starting with '#' are data replies. The second character selects F (frequency), L
      // (lower limits), R (values) or U (upper limits). substring(3) drops the first three
      // characters before the payload.
      if (data.indexOf("#") == 0) {
        data = trim(data);

        if (data.indexOf("F") == 1) {
          data = data.substring(3);
          // A frequency line also marks the arrays as not yet loaded. drawJoyX then hides the
          // mode-0 knobs until the U line completes the set.
          Freq = PApplet.parseInt(data);
          data = "";
          println("pwmFreq value loaded");
          msgRx = "";
          data_loaded = false;
        }

        else if (data.indexOf("L") == 1) {
          int zI, zS;
          data = data.substring(3);
          if (data.length() > 0) {
            // Parses up to 16 comma-separated numbers into slots 0..15 of board 0 and mirrors them
            // into the memory copy. For a payload of 120,130 it stores 120 in slot 0, then 130 in
            // slot 1, and breaks when no comma remains. Slots beyond the list keep their old
            // values, and extra values are ignored.
            for(zS = 0; zS <= 15; zS++) {
              zI = data.indexOf(",");
              if (zI < 0) {
                servoVLL[zS] = PApplet.parseInt(data);
                memVLL[zS] = servoVLL[zS];
                break;
              }
              else {
                servoVLL[zS] = PApplet.parseInt(data.substring(0,zI));
                memVLL[zS] = servoVLL[zS];
                data = data.substring(zI+1);
              }
            }
            println("LL[] array data loaded");
          } else println("LL[] array data ERROR");
          data = "";
          msgRx = "";
        }

        else if (data.indexOf("R") == 1) {
          int zI, zS;
          data = data.substring(3);
          if (data.length() > 0) {
            // Same parse as the lower-limit branch, filling current values and their stored
            // copies.
            for(zS = 0; zS <= 15; zS++) {
              zI = data.indexOf(",");
              if (zI < 0) {
                servoVal[zS] = PApplet.parseInt(data);
                memVal[zS] = servoVal[zS];
                break;
              }
              else {
                servoVal[zS] = PApplet.parseInt(data.substring(0,zI));
                memVal[zS] = servoVal[zS];
                data = data.substring(zI+1);
              }
            }
            println("RV[] array data loaded");
          } else println("RV[] array data ERROR");
          data = "";
          msgRx = "";
        }

        else if (data.indexOf("U") == 1) {
          int zI, zS;
          data = data.substring(3);
          if (data.length() > 0) {
            // Same parse for upper limits. This line is treated as the last of the set, so it also
            // resets local state below.
            for(zS = 0; zS <= 15; zS++) {
              zI = data.indexOf(",");
              if (zI < 0) {
                servoVUL[zS] = PApplet.parseInt(data);
                memVUL[zS] = servoVUL[zS];
                break;
              }
              else {
                servoVUL[zS] = PApplet.parseInt(data.substring(0,zI));
                memVUL[zS] = servoVUL[zS];
                data = data.substring(zI+1);
              }
            }
            println("UL[] array data loaded");
          } else println("UL[] array data ERROR");
          data = "";
          // Once limits are in, channels are disabled, OE is reset, knob positions are recomputed
          // from the new arrays and all lamps are set to the saved state.
          data_loaded = true;
          ClearChEn();
          servoOE = 1;
          setXSlider();
          ClearMemLamps();
          
          msgRx = "Ready";
          
        }

        else {
          // An unknown letter after '#' is shown as an error. A bare "#" line counts down
          // ExpReqCnt, so the first such line after connecting or changing mode sends the data
          // request.
          if (data.length() > 1)
            msgRx = "ERROR - loading data";
          else if (ExpReqCnt > 0) {
            ExpReqCnt--;
            if (ExpReqCnt == 0) sendExpRq();
          }
        }
        
      }
        
      else {
        // Any other line is shown as a received message, cut to 20 characters.
        msgRx = data;
        if (data.length() > 20) msgRx = data.substring(0,20);
      }
      // The whole buffer is cleared once a line has been handled.
      data = "";
      drawFlag = 1;
    }
   
  }  
  
  

// ###################################################################################################

  public void drawBlankouts() { 
    // Writes the mode label over the background image. In mode 3 it also draws the timer box,
    // showing the live elapsed ms while running or the stored value when stopped.
    stroke(255,255,255);    strokeWeight(1);    fill(255,255,255);
    TR = 0;    TG = 0;    TB = 0;

    if (AppMode == 1) drawTxtField("- Angle Mode", 278,17);
    if (AppMode == 2) drawTxtField("- PWM Mode", 278,17);
    if (AppMode == 3) {
      drawTxtField("- LX-16A Servo Mode", 278,17);
      TB = 255;
      stroke(0,0,0);    strokeWeight(1);    fill(255,255,255);
      rect(696,665,83,26);
      if (msRun) drawTxtCtrField(str(millis()-msTimer),737,670);
      else drawTxtCtrField(str(msTimer),737,670); 
    }
    TB = 255;
  }
 

// ###################################################################################################

  public void drawBrdNum() {
    
    // Red text flags that no port is open.
    if (comFlag < 1) {
      TR = 255;    TG = 0;    TB = 0;
    } else TR = 0;
    
    drawTxtCtrField(str(Board), 415, 18);

    float zY = 60.0F;
    textSize(18);
    // Row labels 0..15 step 38.35 px down from y 60. They show the row within the board, not the
    // absolute slot.
    for (int zCh = 0; zCh < 16; zCh++) {
      drawTxtCtrField(str(zCh),38,(int) zY);
      zY += 38.35F;
    }
    textSize(Font);

  }  

  // ###################################################################################################

  public void drawCOMMsg() {
    if (comFlag < 1) TR = 255;
    drawTxtCtrField(msgCOM, 147, 672);
    TR = 0;
  }

  // ###################################################################################################

  public void drawDither() {
    // Dither is a mode-0 widget only. Red means no port, blue on yellow means active, grey means
    // inactive.
    if (AppMode > 0) return;

    if (comFlag < 1) {
      TR = 255;    TG = 0;    TB = 0;
    } else {
      if (Dither) {
        TR = 0;    TG = 0;   TB = 255;
        BR = 255;          BG = 255;    BB = 0;
      }  
      else {
        TR = 150;    TG = 150;    TB = 150;
        BR = 255;    BG = 255;    BB = 255;
      }
    }
        
    if (comFlag > 0 && Dither) {
      String zTx$ = "  ";
      // DitherCnt exceeds 25 only for the first 25 ticks after inc/decDither set it to 50, so a
      // freshly chosen amplitude is shown briefly. Otherwise the current offset is shown with an
      // explicit sign, for example " +3 ".
      if (DitherCnt > 25) zTx$ += str(DitherVal);
      else {
        if (DitherOffset > 0) zTx$ = " +";
        zTx$ += str(DitherOffset);
      }
      zTx$ += " ";
      drawTxtCtrField(zTx$, 588, 18);
    }  else drawTxtCtrField("  " + str(DitherVal) + "  ", 588, 18);
    // Restores the default blue-on-white colours that the other text helpers expect.
    TR = 0;    TG = 0;    TB = 255;
    BR = 255;    BG = 255;    BB = 255;


  }
  
  // ###################################################################################################

  public void drawFreqMsg() {
    if (AppMode > 0) return;
    if (comFlag < 1) {
      TR = 255;    TG = 0;    TB = 0;
    }
    // Shows the PWM frequency, in red while disconnected.
    drawTxtCtrField(str(Freq), 489, 18);
    TR = 0;
  }  
  
  // ######################################################################################

  public void drawHelp() {
    TR = 0;    TG = 0;    TB = 255;
    drawTxtCtrField(Help$,408,702);
  }

  // ###################################################################################################

  public void drawJoyX() {
    // Knobs are hidden without a port. In mode 0 they also stay hidden until the U line has loaded
    // the arrays.
    if (comFlag < 1) return;
    if (data_loaded == false && AppMode == 0) return;
    
    int zXw = 16;
    // Each knob is a 32 px wide box centred on JoyXval for the row, pink when that channel is
    // enabled.
    stroke(0,0,0);    int zOff = Board*16;    strokeWeight(2);

//check channel enables, then draw servo positions

    if (AppMode < 3) {
      if (Ch_En[0+zOff]) fill(255,100,100); else fill(255,255,255);
      rect(JoyXval[0+zOff]-zXw, 49, zXw+zXw, 30);
    }

    if (Ch_En[1+zOff]) fill(255,100,100); else fill(255,255,255);
    rect(JoyXval[1+zOff]-zXw, 87, zXw+zXw, 30);

    if (Ch_En[2+zOff]) fill(255,100,100); else fill(255,255,255);
    rect(JoyXval[2+zOff]-zXw, 125, zXw+zXw, 31);

    if (Ch_En[3+zOff]) fill(255,100,100); else fill(255,255,255);
    rect(JoyXval[3+zOff]-zXw, 164, zXw+zXw, 31);

    if (Ch_En[4+zOff]) fill(255,100,100); else fill(255,255,255);
    rect(JoyXval[4+zOff]-zXw, 202, zXw+zXw, 31);

    if (Ch_En[5+zOff]) fill(255,100,100); else fill(255,255,255);
    rect(JoyXval[5+zOff]-zXw, 240, zXw+zXw, 31);

    if (Ch_En[6+zOff]) fill(255,100,100); else fill(255,255,255);
    rect(JoyXval[6+zOff]-zXw, 279, zXw+zXw, 31);

    if (Ch_En[7+zOff]) fill(255,100,100); else fill(255,255,255);
    rect(JoyXval[7+zOff]-zXw, 317, zXw+zXw, 31);

    if (Ch_En[8+zOff]) fill(255,100,100); else fill(255,255,255);
    rect(JoyXval[8+zOff]-zXw, 356, zXw+zXw, 31);

    if (Ch_En[9+zOff]) fill(255,100,100); else fill(255,255,255);
    rect(JoyXval[9+zOff]-zXw, 394, zXw+zXw, 31);

    if (Ch_En[10+zOff]) fill(255,100,100); else fill(255,255,255);
    rect(JoyXval[10+zOff]-zXw, 432, zXw+zXw, 31);

    if (Ch_En[11+zOff]) fill(255,100,100); else fill(255,255,255);
    rect(JoyXval[11+zOff]-zXw, 471, zXw+zXw, 31);

    if (Ch_En[12+zOff]) fill(255,100,100); else fill(255,255,255);
    rect(JoyXval[12+zOff]-zXw, 509, zXw+zXw, 31);

    if (Ch_En[13+zOff]) fill(255,100,100); else fill(255,255,255);
    rect(JoyXval[13+zOff]-zXw, 547, zXw+zXw, 31);

    if (Ch_En[14+zOff]) fill(255,100,100); else fill(255,255,255);
    rect(JoyXval[14+zOff]-zXw, 586, zXw+zXw, 31);

    if (Ch_En[15+zOff]) fill(255,100,100); else fill(255,255,255);
    rect(JoyXval[15+zOff]-zXw, 625, zXw+zXw, 31);
  }

  // ###################################################################################################

  public void drawLLMsg() {
    if (comFlag < 1) return;
    // Lower limits are centred at x 182 for each row. The spaces are drawn first in the same
    // centred style, and row 0 is skipped in mode 3.
    int zX = 182;
    int zOff = Board*16;

    if (AppMode < 3) {
      drawTxtCtrField("       ", zX, 57);    
      drawTxtCtrField(str(servoVLL[0+zOff]), zX, 57);
    }
    drawTxtCtrField("       ", zX, 95);    
    drawTxtCtrField(str(servoVLL[1+zOff]), zX, 95);
    drawTxtCtrField("       ", zX,134);
    drawTxtCtrField(str(servoVLL[2+zOff]), zX, 134);
    drawTxtCtrField("       ", zX,172);
    drawTxtCtrField(str(servoVLL[3+zOff]), zX, 172);
    drawTxtCtrField("       ", zX,211);
    drawTxtCtrField(str(servoVLL[4+zOff]), zX, 211);
    drawTxtCtrField("       ", zX,249);
    drawTxtCtrField(str(servoVLL[5+zOff]), zX, 249);
    drawTxtCtrField("       ", zX,288);
    drawTxtCtrField(str(servoVLL[6+zOff]), zX, 288);
    drawTxtCtrField("       ", zX,326);
    drawTxtCtrField(str(servoVLL[7+zOff]), zX, 326);
    drawTxtCtrField("       ", zX,364);
    drawTxtCtrField(str(servoVLL[8+zOff]), zX, 364);
    drawTxtCtrField("       ", zX,402);
    drawTxtCtrField(str(servoVLL[9+zOff]), zX, 402);
    drawTxtCtrField("       ", zX,440);
    drawTxtCtrField(str(servoVLL[10+zOff]), zX, 440);
    drawTxtCtrField("       ", zX,479);
    drawTxtCtrField(str(servoVLL[11+zOff]), zX, 479);
    drawTxtCtrField("       ", zX,518);
    drawTxtCtrField(str(servoVLL[12+zOff]), zX, 518);
    drawTxtCtrField("       ", zX,556);
    drawTxtCtrField(str(servoVLL[13+zOff]), zX, 556);
    drawTxtCtrField("       ", zX,594);
    drawTxtCtrField(str(servoVLL[14+zOff]), zX, 594);
    drawTxtCtrField("       ", zX,632);
    drawTxtCtrField(str(servoVLL[15+zOff]), zX, 632);
    
  }
  
  // ###################################################################################################


  public void drawMemlamps() {
//check channel enables, then draw memory lamps

    if (comFlag < 1) return;
    // Lamp colours by state: 0 grey while pressed, 1 green saved, 2 yellow changed since load, 3
    // blue stored, 4 magenta changed since store.
    if (AppMode > 0) return;
    
    stroke(255,255,255);    strokeWeight(1);
    int zOff = Board*16;
    
    for (int zS = 0; zS < 16; zS++) {
      switch(memLamp[zS+zOff]) {
        case 0 : fill(128, 128, 128);  break; // clear
        case 1 : fill(40, 210, 0);  break; // greenish
        case 2 : fill(220, 220, 40);  break; // yellowish
        case 3 : fill(64, 64, 255);  break; // blueish
        case 4 : fill(210, 64, 210);  break; // red-blue
      }
        
      // Fixed lamp squares, one per row of the current board.
      switch (zS) {
        case 0 : rect(787,53,20,20);  break;
        case 1 : rect(787,92,20,20);  break;
        case 2 : rect(787,130,20,20);  break;
        case 3 : rect(787,168,20,20);  break;
        case 4 : rect(787,207,20,20);  break;
        case 5 : rect(787,246,20,20);  break;
        case 6 : rect(787,284,20,20);  break;
        case 7 : rect(787,322,20,20);  break;
        case 8 : rect(787,360,20,20);  break;
        case 9 : rect(787,399,20,20);  break;
        case 10 : rect(787,437,20,20);  break;
        case 11 : rect(787,475,20,20);  break;
        case 12 : rect(787,514,20,20);  break;
        case 13 : rect(787,552,20,20);  break;
        case 14 : rect(787,591,20,20);  break;
        case 15 : rect(787,629,20,20);  break;
      }
    }  
  
  }

  // ###################################################################################################

  public void drawMouseXY() {
    // Draws the crosshair lines and a coordinate box. The box flips to the other side past x 412
    // or y 380 so it stays inside the 824x732 window.
    if (mX != mXL || mY != mYL) {
      stroke(255,0,0,128);    strokeWeight(1);
      line(0,mY,823,mY);    line(mX,0,mX,731);
      int zX, zY;
      if (mX > 412) zX = mX-58; else zX = mX+8;
      if (mY > 380) zY = mY-38; else zY = mY+8;
      stroke(0,0,0); fill(255,255,255); rect(zX,zY,50,30); fill(0,0,0);
      text("X=" + str(mX), zX+4, zY+13);
      text("Y=" + str(mY), zX+4, zY+27);
      mXL = mX;    mYL = mY;    
    }
  }

  // ###################################################################################################

  public void drawOElamp() {
//check servoOE enable, then draw OE lamp
    if (comFlag < 1) return;
    // The OE lamp is drawn in modes 0 and 1 only. It is green while servoOE is positive and red
    // otherwise.
    if (AppMode > 1) return;
    if (servoOE > 0) fill(20, 210, 0);
    else fill(255,20,0);
    stroke(255,255,255);    strokeWeight(1);
    rect(682,10,11,30);
  }

  // ###################################################################################################

  public void drawRxMsg() {
    // Received text is red while disconnected and blue otherwise.
    if (comFlag < 1) {
      TR = 255;    TG = 0;    TB = 0;
    } else {
      TR = 0;
      TB = 255;
    }
    drawTxtField(msgRx, 242, 672);
  }

  // ###################################################################################################

  public void drawServoVal() {

    // Shows each row's value at x 82. Any value on screen is first wiped with a wider run of
    // spaces, because drawTxtField paints a grey box behind the text.
    if (comFlag < 1) return;
    int zX = 82;    String zSV$ = "";    int zOff = Board*16;
    // While a button is held, the shown and dithered value carries no offset.
    if (mDwn > 0) DitherOffset = 0;
    
    if (AppMode < 3) {
      zSV$ = str(servoVal[0+zOff]);
      // Only the selected, enabled channel shows the dithered value, clamped to its limits. With
      // value 900, offset +3 and upper limit 902 it shows 902.
      if (servoTgt == 0+zOff && Dither && Ch_En[0+zOff]) {
        int zSD = servoVal[0+zOff] + DitherOffset;  
        zSD = max(zSD,servoVLL[0+zOff]);
        zSD = min(zSD,servoVUL[0+zOff]);
        zSV$ = str(zSD);
      }
      drawTxtField("       ", zX, 57);
      drawTxtField(zSV$, zX, 57);
    }

    zSV$ = str(servoVal[1+zOff]);
    if (servoTgt == 1+zOff && Dither && Ch_En[1+zOff]) {
      int zSD = servoVal[1+zOff] + DitherOffset;    
      zSD = max(zSD,servoVLL[1+zOff]);
      zSD = min(zSD,servoVUL[1+zOff]);
      zSV$ = str(zSD);
    }
    drawTxtField("       ", zX, 95);
    drawTxtField(zSV$, zX, 95);
        
    zSV$ = str(servoVal[2+zOff]);
    if (servoTgt == 2+zOff && Dither && Ch_En[2+zOff]) {
      int zSD = servoVal[2+zOff] + DitherOffset;    
      zSD = max(zSD,servoVLL[2+zOff]);
      zSD = min(zSD,servoVUL[2+zOff]);
      zSV$ = str(zSD);
    }
    drawTxtField("       ", zX, 134);
    drawTxtField(zSV$, zX, 134);

    zSV$ = str(servoVal[3+zOff]);
    if (servoTgt == 3+zOff && Dither && Ch_En[3+zOff]) {
      int zSD = servoVal[3+zOff] + DitherOffset;    
      zSD = max(zSD,servoVLL[3+zOff]);
      zSD = min(zSD,servoVUL[3+zOff]);
      zSV$ = str(zSD);
    }
    drawTxtField("       ", zX, 172);
    drawTxtField(zSV$, zX, 172);

    zSV$ = str(servoVal[4+zOff]);
    if (servoTgt == 4+zOff && Dither && Ch_En[4+zOff]) {
      int zSD = servoVal[4+zOff] + DitherOffset;    
      zSD = max(zSD,servoVLL[4+zOff]);
      zSD = min(zSD,servoVUL[4+zOff]);
      zSV$ = str(zSD);
    }
    drawTxtField("       ", zX, 211);
    drawTxtField(zSV$, zX, 211);

    zSV$ = str(servoVal[5+zOff]);
    if (servoTgt == 5+zOff && Dither && Ch_En[5+zOff]) {
      int zSD = servoVal[5+zOff] + DitherOffset;    
      zSD = max(zSD,servoVLL[5+zOff]);
      zSD = min(zSD,servoVUL[5+zOff]);
      zSV$ = str(zSD);
    }
    drawTxtField("       ", zX, 249);
    drawTxtField(zSV$, zX, 249);

    zSV$ = str(servoVal[6+zOff]);
    if (servoTgt == 6+zOff && Dither && Ch_En[6+zOff]) {
      int zSD = servoVal[6+zOff] + DitherOffset;    
      zSD = max(zSD,servoVLL[6+zOff]);
      zSD = min(zSD,servoVUL[6+zOff]);
      zSV$ = str(zSD);
    }
    drawTxtField("       ", zX, 288);
    drawTxtField(zSV$, zX, 288);

    zSV$ = str(servoVal[7+zOff]);
    if (servoTgt == 7+zOff && Dither && Ch_En[7+zOff]) {
      int zSD = servoVal[7+zOff] + DitherOffset;    
      zSD = max(zSD,servoVLL[7+zOff]);
      zSD = min(zSD,servoVUL[7+zOff]);
      zSV$ = str(zSD);
    }
    drawTxtField("       ", zX, 326);
    drawTxtField(zSV$, zX, 326);

    zSV$ = str(servoVal[8+zOff]);
    if (servoTgt == 8+zOff && Dither && Ch_En[8+zOff]) {
      int zSD = servoVal[8+zOff] + DitherOffset;    
      zSD = max(zSD,servoVLL[8+zOff]);
      zSD = min(zSD,servoVUL[8+zOff]);
      zSV$ = str(zSD);
    }
    drawTxtField("       ", zX, 364);
    drawTxtField(zSV$, zX, 364);

    zSV$ = str(servoVal[9+zOff]);
    if (servoTgt == 9+zOff && Dither && Ch_En[9+zOff]) {
      int zSD = servoVal[9+zOff] + DitherOffset;    
      zSD = max(zSD,servoVLL[9+zOff]);
      zSD = min(zSD,servoVUL[9+zOff]);
      zSV$ = str(zSD);
    }
    drawTxtField("       ", zX, 402);
    drawTxtField(zSV$, zX, 402);

    zSV$ = str(servoVal[10+zOff]);
    if (servoTgt == 10+zOff && Dither && Ch_En[10+zOff]) {
      int zSD = servoVal[10+zOff] + DitherOffset;    
      zSD = max(zSD,servoVLL[10+zOff]);
      zSD = min(zSD,servoVUL[10+zOff]);
      zSV$ = str(zSD);
    }
    drawTxtField("       ", zX, 440);
    drawTxtField(zSV$, zX, 440);

    zSV$ = str(servoVal[11+zOff]);
    if (servoTgt == 11+zOff && Dither && Ch_En[11+zOff]) {
      int zSD = servoVal[11+zOff] + DitherOffset;    
      zSD = max(zSD,servoVLL[11+zOff]);
      zSD = min(zSD,servoVUL[11+zOff]);
      zSV$ = str(zSD);
    }
    drawTxtField("       ", zX, 479);
    drawTxtField(zSV$, zX, 479);

    zSV$ = str(servoVal[12+zOff]);
    if (servoTgt == 12+zOff && Dither && Ch_En[12+zOff]) {
      int zSD = servoVal[12+zOff] + DitherOffset;    
      zSD = max(zSD,servoVLL[12+zOff]);
      zSD = min(zSD,servoVUL[12+zOff]);
      zSV$ = str(zSD);
    }
    drawTxtField("       ", zX, 518);
    drawTxtField(zSV$, zX, 518);

    zSV$ = str(servoVal[13+zOff]);
    if (servoTgt == 13+zOff && Dither && Ch_En[13+zOff]) {
      int zSD = servoVal[13+zOff] + DitherOffset;    
      zSD = max(zSD,servoVLL[13+zOff]);
      zSD = min(zSD,servoVUL[13+zOff]);
      zSV$ = str(zSD);
    }
    drawTxtField("       ", zX, 556);
    drawTxtField(zSV$, zX, 556);

    zSV$ = str(servoVal[14+zOff]);
    if (servoTgt == 14+zOff && Dither && Ch_En[14+zOff]) {
      int zSD = servoVal[14+zOff] + DitherOffset;    
      zSD = max(zSD,servoVLL[14+zOff]);
      zSD = min(zSD,servoVUL[14+zOff]);
      zSV$ = str(zSD);
    }
    drawTxtField("       ", zX, 594);
    drawTxtField(zSV$, zX, 594);
    
    zSV$ = str(servoVal[15+zOff]);
    if (servoTgt == 15+zOff && Dither && Ch_En[15+zOff]) {
      int zSD = servoVal[15+zOff] + DitherOffset;    
      zSD = max(zSD,servoVLL[15+zOff]);
      zSD = min(zSD,servoVUL[15+zOff]);
      zSV$ = str(zSD);
    }
    drawTxtField("       ", zX, 632);
    drawTxtField(zSV$, zX, 632);
  }

// ########################## Text handling routines ###################################

  public void drawTxtCtrField(String zM, int zX, int zY) {
    // Centres text on zX by subtracting half its width. Text 60 px wide at zX 182 starts at 152.
    // No backing box is drawn, and only the text colour applies to the glyphs.
    zX -= (int) (textWidth(zM)/2); // all text drawn as left justified, so fix X position
    stroke(BR,BG,BB);    fill(BR,BG,BB);
    fill(TR,TG,TB);    text(zM, zX, zY+12);
  }

  public void drawTxMsg() {
    if (comFlag < 1) {
      TR = 255;    TG = 0;    TB = 0;
    } else {
      TR = 0;
      TB = 255;
    }

    // Queued-command text shares the same colour rules as the received-text field.
    drawTxtField(msgTx, 498, 672);
  }
  
  // ###################################################################################################

  public void drawTxtField(String zM, int zX, int zY) {

    // Paints a light grey box 8 px wider than the text and 14 px tall, then draws the text 4 px
    // in. Drawing a string of spaces first wipes a longer previous value.
    stroke(242,242,242);    fill(242,242,242);
    rect(zX, zY, textWidth(zM)+8, 14);
    fill(TR,TG,TB);    text(zM, zX+4, zY+12);

  }

// ###################################################################################################

  public void drawULMsg() {
    if (comFlag < 1) return;
    // Upper limits are centred at x 738, mirroring drawLLMsg.
    int zX = 738;
    int zOff = Board*16;

    if (AppMode < 3) {
      drawTxtCtrField("       ", zX, 57);    
      drawTxtCtrField(str(servoVUL[0+zOff]), zX, 57);
    }
    drawTxtCtrField("       ", zX, 95);    
    drawTxtCtrField(str(servoVUL[1+zOff]), zX, 95);
    drawTxtCtrField("       ", zX,134);
    drawTxtCtrField(str(servoVUL[2+zOff]), zX, 134);
    drawTxtCtrField("       ", zX,172);
    drawTxtCtrField(str(servoVUL[3+zOff]), zX, 172);
    drawTxtCtrField("       ", zX,211);
    drawTxtCtrField(str(servoVUL[4+zOff]), zX, 211);
    drawTxtCtrField("       ", zX,249);
    drawTxtCtrField(str(servoVUL[5+zOff]), zX, 249);
    drawTxtCtrField("       ", zX,288);
    drawTxtCtrField(str(servoVUL[6+zOff]), zX, 288);
    drawTxtCtrField("       ", zX,326);
    drawTxtCtrField(str(servoVUL[7+zOff]), zX, 326);
    drawTxtCtrField("       ", zX,364);
    drawTxtCtrField(str(servoVUL[8+zOff]), zX, 364);
    drawTxtCtrField("       ", zX,402);
    drawTxtCtrField(str(servoVUL[9+zOff]), zX, 402);
    drawTxtCtrField("       ", zX,440);
    drawTxtCtrField(str(servoVUL[10+zOff]), zX, 440);
    drawTxtCtrField("       ", zX,479);
    drawTxtCtrField(str(servoVUL[11+zOff]), zX, 479);
    drawTxtCtrField("       ", zX,518);
    drawTxtCtrField(str(servoVUL[12+zOff]), zX, 518);
    drawTxtCtrField("       ", zX,556);
    drawTxtCtrField(str(servoVUL[13+zOff]), zX, 556);
    drawTxtCtrField("       ", zX,594);
    drawTxtCtrField(str(servoVUL[14+zOff]), zX, 594);
    drawTxtCtrField("       ", zX,632);
    drawTxtCtrField(str(servoVUL[15+zOff]), zX, 632);
  }
  
  // ######################### Other functions ################################


  public void appendOffset() {

    // Sends the selected channel's value plus the current dither offset, clamped to its limits.
    // With servoTgt 5, value 900 and offset -3 it queues "ST5.SV897.". A zero offset restores the
    // plain value.
    if (comFlag < 1) return;
    // Moves the knob to the dithered position as well.
    setSliderX();
    int zSV = servoVal[servoTgt] + DitherOffset;  
    zSV = max(zSV,servoVLL[servoTgt]);
    zSV = min(zSV,servoVUL[servoTgt]);
    msgTx = "ST" + str(servoTgt) + ".SV" + str(zSV) + ".";
    usbPortWrite(msgTx);
    drawFlag = 1;

  }

  // ###################################################################################################

  public void centreJoyX() {
    // Midpoint by integer division. Limits 300 and 1500 give 300 + 1200/2 = 900.
    servoVal[servoTgt] = servoVLL[servoTgt] + 
      (servoVUL[servoTgt]-servoVLL[servoTgt])/2;
    setSliderX();
    drawFlag = 1;
  }

  // ###################################################################################################

  public void centreServo() {
    centreJoyX();
    servoLast = servoVal[servoTgt];
    // This command carries no "ST" channel prefix.
    msgTx = "SV" + str(servoVal[servoTgt]) + ".";
    usbPortWrite(msgTx);
  }

  // ###################################################################################################    

  public void chgBoard() {
    // Left click steps the board up to 3, and any other button steps it down to 0.
    if (mB == LEFT) {
      if (Board < 3) Board++;
    } else {
      if (Board > 0) Board--;
    }
    drawFlag = 1;  
  }

  // ###################################################################################################

  public void ClearChEn() {
    // Disables all 64 slots, not just the current board.
    for (int z=0; z < 64; z++) Ch_En[z] = false;
    Ch_Cnt = 0;
  }

  // ###################################################################################################

  public void ClearMemLamps() {
    // State 1 marks every channel as matching the loaded data.
    for (int z=0; z < 64; z++) memLamp[z] = 1;  // greenish
  }

  // ###################################################################################################

  public void closeCOMPort() {
    // Clears and stops the port, then resets enables, OE and dither locally. Dither is switched
    // off directly because no offset command could go out once the port is closed.
    if (comFlag > 0) {
      usbPort.clear();
      usbPort.stop();
      comFlag = 0;
      msgCOM = "----";
      drawFlag = 1;
      msgTx = "COM Port Closed";
      println(msgTx);
      msgRx = "";
      servoOE = 1;
      ClearChEn();
      Dither = false;
    }
  }

  // ###################################################################################################

  public void copyToClipboard() {
    
    // Builds source text from the memory arrays, slots 0..15 only, so only board 0 is exported.
    if (comFlag < 1) return;
    if (AppMode > 0) return;
    String zH = "", zN = "";
    
    // Left click gives three brace-initialised arrays with 16 comma-separated entries each.
    if (mB == LEFT) {
      CopyData = "// Define PWM freq and servo calibration arrays" + CR;
      CopyData += "#define Freq " + str(Freq) + "  // MG996R servos run at ~50 Hz updates" +CR;
      CopyData += "// Servo:   { 0   1   2   3   4   5   6   7   8   9   A   B   C   D   E   F }" + CR;
      CopyData += "int SLL[] = {";
      for(int zS = 0; zS < 16; zS++) {
        CopyData += str(memVLL[zS]);
        if (zS < 15) CopyData += ",";
      }  
      CopyData += "};  // servo lower limit values" + CR;        

      CopyData += "int SRV[] = {";
      for(int zS = 0; zS < 16; zS++) {
          CopyData += str(memVal[zS]);
        if (zS < 15) CopyData += ",";
      }  
      CopyData += "};  // reference values used to set a servo" + CR;        

      CopyData += "int SUL[] = {";
      for(int zS = 0; zS < 16; zS++) {
          CopyData += str(memVUL[zS]);
        if (zS < 15) CopyData += ",";
      }  
      CopyData += "};  // servo upper limit values" + CR;        
      msgTx = "Arrays Copied";
      drawTxMsg();
    }
      
    else {
      // Any other button gives one define per channel. The name suffix is a hex digit, so slot 10
      // becomes SLLA, and the comment number is zero-padded, so 3 becomes "03".
      CopyData = CR + "// Define servo Cal. constants using Hex references" + CR;
      CopyData += "#define Freq " + str(Freq) + "  // MG996R servos run at ~50 Hz updates" + CR;
      for(int zS = 0; zS < 16; zS++) {
        zH = str(zS);
        if (zS == 10) zH = "A";
        if (zS == 11) zH = "B";
        if (zS == 12) zH = "C";
        if (zS == 13) zH = "D";
        if (zS == 14) zH = "E";
        if (zS == 15) zH = "F";
        zN = str(zS);
        if (zS < 10) zN = "0" + zN;
        CopyData += "#define SLL" + zH + " " + str(memVLL[zS]);
        CopyData += "\t// servo " + zN + " lower limit value" + CR;
      }  
      for(int zS = 0; zS < 16; zS++) {
        zH = str(zS);
        if (zS == 10) zH = "A";
        if (zS == 11) zH = "B";
        if (zS == 12) zH = "C";
        if (zS == 13) zH = "D";
        if (zS == 14) zH = "E";
        if (zS == 15) zH = "F";
        zN = str(zS);
        if (zS < 10) zN = "0" + zN;
        CopyData += "#define SRV" + zH + " " + str(memVal[zS]);
        CopyData += "\t// servo " + zN + " reset value" + CR;
      }  
      for(int zS = 0; zS < 16; zS++) {
        zH = str(zS);
        if (zS == 10) zH = "A";
        if (zS == 11) zH = "B";
        if (zS == 12) zH = "C";
        if (zS == 13) zH = "D";
        if (zS == 14) zH = "E";
        if (zS == 15) zH = "F";
        zN = str(zS);
        if (zS < 10) zN = "0" + zN;
        CopyData += "#define SUL" + zH + " " + str(memVUL[zS]);
        CopyData += "\t// servo " + zN + " upper limit value" + CR;
      }
      msgTx = "List Copied";
      drawTxMsg();
    }
      
      // The same StringSelection serves as both contents and clipboard owner.
      StringSelection data = new StringSelection(CopyData);
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      clipboard.setContents(data, data);
      drawFlag = 1;
  }

  // ###################################################################################################

  public void countChannels() {
    // Counts enabled slots across all four boards. toggleDither relies on this count.
    Ch_Cnt = 0;
    for(int zC = 0; zC < 64; zC++) {
      if (Ch_En[zC]) Ch_Cnt++;
    }
  }

  // ###################################################################################################

  public void decActiveSliders() {
      // decXSlider works on servoTgt, so the loop borrows that field as its index and restores the
      // selection afterwards.
      int zservoTgt = servoTgt;
      for(servoTgt = 0; servoTgt < 64; servoTgt++) if (Ch_En[servoTgt]) decXSlider();
      servoTgt = zservoTgt;
  }  

  // ###################################################################################################

  public void decDither() {
    if (comFlag < 1) return;
    if (AppMode > 0) return;
    // Amplitude stays within 1..20 together with incDither. Setting DitherCnt to 50 restarts the
    // cycle and keeps the new amplitude on screen for 25 ticks.
    if (DitherVal > 1) {
      DitherVal--;
      drawFlag = 1;
    }
    if (Dither) {
      DitherCnt = 50;
      DitherPhase = 0;
    }  
  }

  // ###################################################################################################

  public void decFreq() {
    if (comFlag < 1) return;
    if (AppMode > 0) return;
    // Frequency stays within 40..200 together with incFreq, and each change is sent as
    // "SF<freq>.".
    if (Freq > 40) {
      Freq--;
      drawFlag = 1;
      msgTx = "SF" + str(Freq) + ".";
      usbPortWrite(msgTx);
    }    
  }

// ###################################################################################################

  public void decXSlider() {
    
      if (comFlag < 1) return;
      
      // Acts only while the value is above the lower limit. With SHIFT the step is 5, clamped:
      // limit 300 and value 302 go to 297, then clamp to 300.
      if (servoVal[servoTgt] > servoVLL[servoTgt]) {
        servoLast = servoVal[servoTgt];
        if (keySHIFT) servoVal[servoTgt] -= 5;
        else servoVal[servoTgt]--;
        if (servoVal[servoTgt] <  servoVLL[servoTgt]) servoVal[servoTgt] = servoVLL[servoTgt];
        setXSlider();
// if it's a zero pulse application
        if (AppMode == 0) {
          // In mode 0 a disabled channel is sent value 0, so stepping it keeps it off. The other
          // modes send nothing for disabled channels.
          if (Ch_En[servoTgt]) msgTx = "ST" + str(servoTgt) + "." +"SV" + str(servoVal[servoTgt]) + ".";
          else msgTx = "ST" + str(servoTgt) + "." +"SV" + "0" + ".";
          usbPortWrite(msgTx);
        }

// if it's an angle application
        if (AppMode == 1) {
          msgTx = "ST" + str(servoTgt) + "." +"SA" + str(servoVal[servoTgt]) + ".";
          if (Ch_En[servoTgt]) usbPortWrite(msgTx);
        }

// if it's a PWM application
        if (AppMode == 2) {
          msgTx = "ST" + str(servoTgt) + "." +"SV" + str(servoVal[servoTgt]) + ".";
          if (Ch_En[servoTgt]) usbPortWrite(msgTx);
        }

 // if it's a LX-16A servo application
        if (AppMode == 3) {
          // Mode 3 uses the LT/LV command pair instead of ST/SV.
          msgTx = "LT" + str(servoTgt) + "." +"LV" + str(servoVal[servoTgt]) + ".";
          if (Ch_En[servoTgt]) usbPortWrite(msgTx);
        }

        // Marks the memory lamp as changed.
        valueChanged();
        drawFlag = 1;
      }  
  }

// ###################################################################################################

  public void exit(){
    // Queues a closing command and flushes one chunk at once, because draw will not run again. The
    // 20 ms delay lets it go out before shutdown.
    usbPortWrite("XX.");
    if (comFlag > 0) usbPortOp();
    delay(20);
    super.exit();
  }

  public void getCOMPort() {
    // An open port is closed first and given 100 ms before the next one is opened.
    if (comFlag > 0) {
      closeCOMPort();
      delay(100);
    }
    comListLength = Serial.list().length;  // Get number of installed COM ports
    
    if (comListLength > 0) {
      // Advances to the next port in the list, wrapping at the end, so repeated left clicks cycle
      // through all ports.
      comPnt++;
      if (comPnt >= comListLength) comPnt = 0;
      comName = Serial.list()[comPnt];
      println(comName);
      try {
        usbPort = new Serial(this, comName, 115200);
        comFlag = 1;
        msgCOM = comName;
        msgTx = "USB Connected";
        println(msgTx);
        // The first bare "#" reply after connecting triggers the data request in serialEvent.
        ExpReqCnt = 1;
      }
      catch (Exception e) {
        // A port that fails to open leaves the link closed and shows an error label.
        comFlag = 0;
        msgCOM = "-Error-";
      }
    } else {
      comFlag = 0;
      msgCOM = "- NA -";
    }
    drawFlag = 1;
  }

  // ###################################################################################################

  public void incActiveSliders() {
      int zservoTgt = servoTgt;
      for(servoTgt = 0; servoTgt < 64; servoTgt++) if (Ch_En[servoTgt]) incXSlider();
      servoTgt = zservoTgt;
  }  
  
  // ###################################################################################################

  public void incDither() {
    if (comFlag < 1) return;
    if (AppMode > 0) return;
    // Upper bound of the dither amplitude. See decDither.
    if (DitherVal < 20) {
      DitherVal++;
      drawFlag = 1;
    }  
    if (Dither) {
      DitherCnt = 50;
      DitherPhase = 0;
    }  
  }

  // ###################################################################################################

  public void incFreq() {
    if (comFlag < 1) return;
    if (AppMode > 0) return;
    if (Freq < 200) {
      Freq++;
      drawFlag = 1;
      msgTx = "SF" + str(Freq) + ".";
      usbPortWrite(msgTx);
    }    
  }

  // ###################################################################################################

  public void incXSlider() {
    
    if (comFlag < 1) return;
      // Mirror of decXSlider: acts only below the upper limit, steps by 1 or 5 with SHIFT, and
      // clamps to the limit.
      if (servoVal[servoTgt] < servoVUL[servoTgt]) {
        servoLast = servoVal[servoTgt];
        if (keySHIFT) servoVal[servoTgt] += 5;
        else servoVal[servoTgt]++;
        if (servoVal[servoTgt] >  servoVUL[servoTgt]) servoVal[servoTgt] = servoVUL[servoTgt];
        setXSlider();
// if it's a zero pulse application
        if (AppMode == 0) {
          if (Ch_En[servoTgt]) msgTx = "ST" + str(servoTgt) + "." +"SV" + str(servoVal[servoTgt]) + ".";
          else msgTx = "ST" + str(servoTgt) + "." +"SV" + "0" + ".";
          usbPortWrite(msgTx);
        }

// if it's an angle application
        if (AppMode == 1) {
          msgTx = "ST" + str(servoTgt) + "." +"SA" + str(servoVal[servoTgt]) + ".";
          if (Ch_En[servoTgt]) usbPortWrite(msgTx);
        }

// if it's a PWM application
        if (AppMode == 2) {
          msgTx = "ST" + str(servoTgt) + "." +"SV" + str(servoVal[servoTgt]) + ".";
          if (Ch_En[servoTgt]) usbPortWrite(msgTx);
        }

 // if it's a LX-16A servo application
        if (AppMode == 3) {
          msgTx = "LT" + str(servoTgt) + "." +"LV" + str(servoVal[servoTgt]) + ".";
          if (Ch_En[servoTgt]) usbPortWrite(msgTx);
        }

        valueChanged();
        drawFlag = 1;
      }  
  }

  // ###################################################################################################

  public void LoadDefArrays() {
    // Default value, lower and upper limit per mode: 0 uses 900/300/1500, 1 uses 135/0/270, 2 uses
    // 1500/500/2400, 3 uses 0/-1000/1000. All 64 slots and their stored copies are overwritten, so
    // any edits are lost.
    int zVal = 900, zVLL = 300, zVUL = 1500;
    if (AppMode == 1) {
      zVal = 135;
      zVLL = 0;
      zVUL = 270;
    }
    if (AppMode == 2) {
      zVal = 1500;
      zVLL = 500;
      zVUL = 2400;
    }
    if (AppMode == 3) {
      zVal = 0;
      zVLL = -1000;
      zVUL = 1000;
    }
          
    for(int zS = 0; zS < 64; zS++) {
      servoVal[zS] = zVal;
      servoVLL[zS] = zVLL;
      servoVUL[zS] = zVUL;
      
      memVal[zS] = zVal;
      memVLL[zS] = zVLL;
      memVUL[zS] = zVUL;
      memLamp[zS] = 1;      // greenish
    }  
  }  

  // ###################################################################################################

  public void MemHeld() {
    // Reached from mouseDown after about 1 s of holding a lamp. Stores the live value and limits,
    // turns the lamp blue, and zeroes mDwn so the release does not recall.
    if (comFlag < 1) return;
    if (AppMode > 0) return;
    cursor(WAIT);
    memVLL[servoTgt] = servoVLL[servoTgt];
    memVal[servoTgt] = servoVal[servoTgt];
    memVUL[servoTgt] = servoVUL[servoTgt];
    memLamp[servoTgt] = 3;    // blueish
    mDwn = 0;
    drawFlag = 1;    
  }  

  // ###################################################################################################

  public void MemPressed() {
    if (comFlag < 1) return;
    if (AppMode > 0) return;
    // Remembers the lamp state so MemRecall can restore it, and greys the lamp while the button is
    // held.
    memState = memLamp[servoTgt];
    memLamp[servoTgt] = 0;  // clear
    drawFlag = 1;
  }
  
  // ###################################################################################################

  public void MemRecall() {

    if (comFlag < 1) return;
    if (AppMode > 0) return;
    // Restores value and limits from the stored copy and moves the knob.
    servoVLL[servoTgt] = memVLL[servoTgt];
    servoVal[servoTgt] = memVal[servoTgt];
    servoVUL[servoTgt] = memVUL[servoTgt];
    setSliderX();
    // After recall the lamp shows as unchanged: green if it was green or yellow, blue if it was
    // blue or magenta. A state of 0 leaves the lamp grey.
    switch (memState) {
      case 1 : memLamp[servoTgt] = 1;  break; // greenish
      case 2 : memLamp[servoTgt] = 1;  break; // greenish
      case 3 : memLamp[servoTgt] = 3;  break; // blueish
      case 4 : memLamp[servoTgt] = 3;  break; // blueish
    }    
    
    // Sends value (0 for a disabled channel), then lower limit, then upper limit, each with its
    // own ST prefix.
    msgTx = "ST" + str(servoTgt) + ".";
    if(Ch_En[servoTgt]) msgTx += "SV" + str(servoVal[servoTgt]) + ".";
    else msgTx += "SV0.";
    usbPortWrite(msgTx);
    
    msgTx = "ST" + str(servoTgt) + ".";
    msgTx += "SL" + str(servoVLL[servoTgt]) + ".";
    usbPortWrite(msgTx);
    
    msgTx = "ST" + str(servoTgt) + ".";
    msgTx += "SU" + str(servoVUL[servoTgt]) + ".";
    usbPortWrite(msgTx);
    
    drawFlag = 1;
  }

  // ###################################################################################################
  
  public void readXSlider(int zS) {
    
    if (comFlag < 1) return;
    // In mode 3, slot 0 cannot be dragged.
    if (AppMode == 3 && servoTgt == 0) return;
    servoLast = servoVal[zS];
    // Knob position is the cursor minus the grab offset, clamped to the track.
    JoyXval[zS] = mX-mXD;
    JoyXval[zS] = max(JoyXval[zS], JoyX0);
    JoyXval[zS] = min(JoyXval[zS], JoyX1);
    // Linear map from pixels to value, then clamped. Limits 300 and 1500 with the knob at 458 give
    // 300 + 199*1200/397 = 300 + 601 = 901.
    servoVal[zS] = servoVLL[zS] + (JoyXval[zS]-JoyX0)*(servoVUL[servoTgt]-servoVLL[servoTgt])/(JoyX1-JoyX0);
    servoVal[zS] = max(servoVal[zS], servoVLL[zS]);
    servoVal[zS] = min(servoVal[zS], servoVUL[zS]);
    
    // Commands go out only when the integer value actually changes, which avoids flooding the port
    // during small drags.
    if (servoLast != servoVal[zS]) {
      servoLast = servoVal[zS];
      valueChanged();
        
// if it's a zero pulse application
      if (AppMode == 0) {
        if (Ch_En[zS]) msgTx = "ST" + str(zS) + "." +"SV" + str(servoVal[zS]) + ".";
        else msgTx = "ST" + str(zS) + "." +"SV" + "0" + ".";
        usbPortWrite(msgTx);
      }

// if it's an angle application
      if (AppMode == 1) {
        msgTx = "ST" + str(zS) + "." +"SA" + str(servoVal[zS]) + ".";
        if (Ch_En[zS]) usbPortWrite(msgTx);
      }

// if it's a PWM application
      if (AppMode == 2) {
        msgTx = "ST" + str(zS) + "." +"SV" + str(servoVal[zS]) + ".";
        if (Ch_En[zS]) usbPortWrite(msgTx);
      }

 // if it's a LX-16A servo application
      if (AppMode == 3) {
        msgTx = "LT" + str(zS) + "." +"LV" + str(servoVal[zS]) + ".";
        if (Ch_En[zS]) usbPortWrite(msgTx);
      }

      drawFlag = 1;

    }
  }

  // ###################################################################################################

  public void RstFreq() {
    if (comFlag < 1) return;
    if (AppMode > 0) return;
    // Left click resets to 50 Hz and any other button to 60 Hz.
    if (mB == LEFT) Freq = 50;    else Freq = 60;    
    drawFlag = 1;
    msgTx = "SF" + str(Freq) + ".";
    usbPortWrite(msgTx);
  }

  // ###################################################################################################

  public void sendButton(String zS) {
    // Records the command as the last sent text and queues it.
    if (comFlag < 1) return;
    msgTx = zS;
    usbPortWrite(msgTx);
    drawFlag = 1;  
  }

  // ###################################################################################################

  public void sendExpRq() {
    if (comFlag < 1) return;
    // "SE" followed by the mode number. The replies arrive as '#' lines in serialEvent.
    msgTx = "SE" + str(AppMode) + ".";
    usbPortWrite(msgTx);
    drawFlag = 1;  
  }

  // ###################################################################################################

  public void sendRESET() {
    // Resets local OE, enables and lamps, then queues "!". usbPortWrite drops it when no port is
    // open.
    servoOE = 1;
    ClearChEn();
    ClearMemLamps();    
    msgTx = "!";
    usbPortWrite(msgTx);
    drawFlag = 1;  
  }

  // ###################################################################################################

  public void sendServoVal() {

    // Resends the selected channel's current value using the same per-mode command rules as the
    // step buttons.
    servoLast = servoVal[servoTgt];

// if it's a zero pulse application
    if (AppMode == 0) {
      if (Ch_En[servoTgt]) msgTx = "ST" + str(servoTgt) + "." +"SV" + str(servoVal[servoTgt]) + ".";
      else msgTx = "ST" + str(servoTgt) + "." +"SV" + "0" + ".";
      usbPortWrite(msgTx);
    }

// if it's an angle application
    if (AppMode == 1) {
      msgTx = "ST" + str(servoTgt) + "." +"SA" + str(servoVal[servoTgt]) + ".";
      if (Ch_En[servoTgt]) usbPortWrite(msgTx);
    }

// if it's a PWM application
    if (AppMode == 2) {
      msgTx = "ST" + str(servoTgt) + "." +"SV" + str(servoVal[servoTgt]) + ".";
      if (Ch_En[servoTgt]) usbPortWrite(msgTx);
    }

// if it's an LX-16A servo application
    if (AppMode == 3) {
      msgTx = "LT" + str(servoTgt) + "." +"LV" + str(servoVal[servoTgt]) + ".";
      if (Ch_En[servoTgt]) usbPortWrite(msgTx);
    }

    drawFlag = 1;
  }

  // ###################################################################################################

  public void SetChEn() {
    if (comFlag < 1) return;
    if (AppMode == 3 && servoTgt == 0) return;
    // Copies the selected channel's enable state to all 16 slots of the current board. servoTgt is
    // reused as the loop index because sendServoVal reads it, then restored.
    int zS = servoTgt;
    
    for(servoTgt = Board*16; servoTgt < Board*16 + 16; servoTgt++) {
      Ch_En[servoTgt] = Ch_En[zS];
      if (Ch_En[servoTgt]) sendServoVal();
      else if (AppMode == 2) {
        msgTx = "SD" + str(servoTgt) + ".";
        usbPortWrite(msgTx);
      }        
    }

    servoTgt = zS;
    drawFlag = 1;
    
    countChannels();
    // Dither needs at least one enabled channel.
    if (Ch_Cnt < 1 && Dither) turnDitherOFF();

  }

  // ###################################################################################################

  public void setLL() {
    
    if (comFlag < 1) return;
    if (AppMode == 3 && servoTgt == 0) return;
    LastVal = servoVLL[servoTgt];
    // Left click takes the current value as the lower limit. Any other button resets it to the
    // mode floor servoLL.
    if (mB == LEFT) {
      servoVLL[servoTgt] = servoVal[servoTgt];
    } else {
      servoVLL[servoTgt] = servoLL;
    }
    // Keeps the lower limit strictly below the upper one, since the slider maths divides by their
    // difference. Value 1500 with upper limit 1500 gives 1499.
    if (servoVLL[servoTgt] >= servoVUL[servoTgt]) servoVLL[servoTgt]--;

    setXSlider();
    drawFlag = 1;
    msgTx = "ST" + str(servoTgt) + ".";
    msgTx += "SL" + str(servoVLL[servoTgt]) + ".";
    usbPortWrite(msgTx);
    // The lamp is marked as changed only if the limit really moved.
    if (LastVal != servoVLL[servoTgt]) valueChanged();
  
  }

  // ###################################################################################################

  public void setLLValDwn() {
    
    if (comFlag < 1) return;
    if (AppMode == 3 && servoTgt == 0) return;
    // Steps the lower limit down by 1, or 5 with SHIFT, never below the mode floor servoLL.
    if (servoVLL[servoTgt] > servoLL) {
      if (keySHIFT) servoVLL[servoTgt] -= 5;
      else servoVLL[servoTgt]--;
      if (servoVLL[servoTgt] < servoLL) servoVLL[servoTgt] = servoLL;
      setXSlider();
      drawFlag = 1;
      msgTx = "ST" + str(servoTgt) + ".";
      msgTx += "SL" + str(servoVLL[servoTgt]) + ".";
      usbPortWrite(msgTx);
      valueChanged();
    }
  
  }

  // ###################################################################################################

  public void setLLValUp() {

    if (comFlag < 1) return;
    if (AppMode == 3 && servoTgt == 0) return;
    // Steps the lower limit up, capped at servoUL. The upper limit is pushed up to stay above it,
    // and the value is raised to stay inside.
    if (servoVLL[servoTgt] < servoUL) {
      if (keySHIFT) servoVLL[servoTgt] += 5;
      else servoVLL[servoTgt]++;
      if (servoVLL[servoTgt] > servoUL) servoVLL[servoTgt] = servoUL;
      if (servoVLL[servoTgt] >= servoVUL[servoTgt]) servoVUL[servoTgt]++;
      if (servoVal[servoTgt] < servoVLL[servoTgt]) servoVal[servoTgt] = servoVLL[servoTgt];
      setXSlider();
      drawFlag = 1;
      msgTx = "ST" + str(servoTgt) + ".";
      msgTx += "SL" + str(servoVLL[servoTgt]) + ".";
      usbPortWrite(msgTx);
      valueChanged();  
    }
  
  }

  // ###################################################################################################

  public void setMode() {

    // Each mode sets the bounds for limit editing, loads defaults and recomputes all knobs. Mode 3
    // also clears the millisecond timer.
    switch (AppMode) {
      case 0 : 
        servoLL = 100;
        servoUL = 1500;
        LoadDefArrays();
        setXSlider();
        break;
      case 1 : 
        servoLL = 0;
        servoUL = 270;
        LoadDefArrays();
        setXSlider();
        break;
      case 2 : 
        servoLL = 500;
        servoUL = 2400;
        LoadDefArrays();
        setXSlider();
        break;
      case 3 : 
        servoLL = -1000;
        servoUL = 1000;
        msTimer = 0;
        msRun = false;
        LoadDefArrays();
        setXSlider();
        break;
    }
    drawFlag = 1;
      
  }
  

  // ###################################################################################################
  
  public void setSliderX() {
    // Skipped when disconnected after setup. During setup, Loaded being false lets it run.
    if (comFlag < 1 && Loaded) return;
    if (AppMode == 3 && servoTgt == 0) return;
    int zX0 = 259,  zX1 = 655;
    
    // Places only the selected knob, including the dither offset so the knob visibly wobbles.
    // Value 900 with limits 300 and 1500 gives 259 + 600*396/1200 = 457.
    int zSV = servoVal[servoTgt];
    if (Dither) {
        zSV += DitherOffset;  
        zSV = max(zSV,servoVLL[servoTgt]);
        zSV = min(zSV,servoVUL[servoTgt]);
    }

    JoyXval[servoTgt] = zX0+(zSV-servoVLL[servoTgt])
      * (zX1-zX0)/(servoVUL[servoTgt]-servoVLL[servoTgt]);

    drawFlag = 1;
  }

  // ###################################################################################################
  
  public void setUL() {

    if (comFlag < 1) return;
      if (AppMode == 3 && servoTgt == 0) return;
      LastVal = servoVUL[servoTgt];
      // Left click takes the current value as the upper limit. Any other button resets it to
      // servoUL, and the result is bumped up if it would not exceed the lower limit.
      if (mB == LEFT) {
        servoVUL[servoTgt] = servoVal[servoTgt];
      } else {
        servoVUL[servoTgt] = servoUL;
      }  
      if (servoVUL[servoTgt] <= servoVLL[servoTgt]) servoVUL[servoTgt]++;
      setXSlider();
      drawFlag = 1;
      msgTx = "ST" + str(servoTgt) + ".";
      msgTx += "SU" + str(servoVUL[servoTgt]) + ".";
      usbPortWrite(msgTx);
      if (LastVal != servoVUL[servoTgt]) valueChanged();     
  }

  // ###################################################################################################
  
  public void setULValDwn() {

    if (comFlag < 1) return;
    if (AppMode == 3 && servoTgt == 0) return;
    // Steps the upper limit down, never below servoLL. The lower limit is pushed down to stay
    // below it, and the value is clamped to the new upper limit.
    if (servoVUL[servoTgt] > servoLL) {
      if (keySHIFT) servoVUL[servoTgt] -= 5;
      else servoVUL[servoTgt]--;
      if (servoVUL[servoTgt] < servoLL) servoVUL[servoTgt] = servoLL;
      if (servoVUL[servoTgt] <= servoVLL[servoTgt]) servoVLL[servoTgt]--;
      if (servoVal[servoTgt] > servoVUL[servoTgt]) servoVal[servoTgt] = servoVUL[servoTgt];
      setXSlider();
      drawFlag = 1;
      msgTx = "ST" + str(servoTgt) + ".";
      msgTx += "SU" + str(servoVUL[servoTgt]) + ".";
      usbPortWrite(msgTx);
      valueChanged();    
    }
  
  }

  // ###################################################################################################

  public void setULValUp() {

    if (comFlag < 1) return;
    if (AppMode == 3 && servoTgt == 0) return;
    // Steps the upper limit up by 1 or 5, capped at servoUL.
    if (servoVUL[servoTgt] < servoUL) {
      if (keySHIFT) servoVUL[servoTgt] += 5;
      else servoVUL[servoTgt]++;
      if (servoVUL[servoTgt] > servoUL) servoVUL[servoTgt] = servoUL;
      setXSlider();
      drawFlag = 1;
      msgTx = "ST" + str(servoTgt) + ".";
      msgTx += "SU" + str(servoVUL[servoTgt]) + ".";
      usbPortWrite(msgTx);
      valueChanged();  
    }
  
  }

  // ###################################################################################################
  
  public void setXSlider() {
    // Recomputes every knob from value and limits. It returns without updating any knob when in
    // mode 3 with slot 0 selected, or when disconnected after setup.
    if (comFlag < 1 && Loaded) return;
    if (AppMode == 3 && servoTgt == 0) return;
    int zX0 = 259,  zX1 = 655;

    for(int zS = 0; zS < 64; zS++) {
      JoyXval[zS] = zX0+(servoVal[zS]-servoVLL[zS])
        * (zX1-zX0)/(servoVUL[zS]-servoVLL[zS]);
    }  

    drawFlag = 1;
  }

  // ###################################################################################################

  public void toggleChEn() {
    
    if (comFlag < 1) return;
    if (AppMode == 3 && servoTgt == 0) return;
    // Flips only the selected slot. What is sent depends on the mode.
    Ch_En[servoTgt] = !Ch_En[servoTgt];
    
    if (AppMode > 0) {  // if in not zero-position mode

 // if it's a LX-16A servo application
      if (AppMode == 3) {
        // Mode 3 sends position 0 on disable and the current value on enable.
        if (!Ch_En[servoTgt]) msgTx = "LT" + str(servoTgt) + "." +"LV" + "0" + ".";
        else msgTx = "LT" + str(servoTgt) + "." +"LV" + str(servoVal[servoTgt]) + ".";
        usbPortWrite(msgTx);
      }


 // if it's a PWM application
      else if (AppMode == 2) {
        // Mode 2 sends the value on enable and "SD<n>." on disable.
        if (Ch_En[servoTgt]) msgTx = "ST" + str(servoTgt) + ".SV" + str(servoVal[servoTgt]) + ".";
        else msgTx = "SD" + str(servoTgt) + ".";
        usbPortWrite(msgTx);
      }

// must be an Angle setting if in this part of program
      else {
        // Mode 1 sends a global output-enable command rather than a per-channel one: SO0 when any
        // channel is enabled, SO1 when one is disabled.
        if (Ch_En[servoTgt]) {
          msgTx = "SO0.";
          servoOE = 0;
        } else msgTx = "SO1.";
        usbPortWrite(msgTx);
      }

    } else {  // if in zero-position mode
      // Mode 0 sends the value, or 0 if disabled. Dither is dropped once no channel remains
      // enabled.
      sendServoVal();

      countChannels();
      if (Ch_Cnt < 1 && Dither) turnDitherOFF();
    
    }

    drawFlag = 1;
  }

  // ##################################################################################################

  public void toggleDither() {
    if (AppMode > 0) return;
    drawFlag = 1;

    // Dither cannot start with no enabled channel. Ch_Cnt is refreshed only by countChannels and
    // ClearChEn.
    if (Ch_Cnt < 1) {
      turnDitherOFF();
      return;
    }

    if (Dither) turnDitherOFF();
    else Dither = true;
    
    // Refreshes the hover hint so it offers the opposite action.
    Help_Message();
  }

  // ###################################################################################################

  public void toggleMode() {
    
    // Left click cycles the modes 0, 1, 2, 3 and back to 0. Other buttons cycle the other way.
    if (mB == LEFT) {
      AppMode++;
      if (AppMode > 3) AppMode = 0;
    } else {
      AppMode--;
      if (AppMode < 0) AppMode = 3;
    }

    // Changing mode reloads defaults, and the next bare "#" reply requests the board's data for
    // the new mode.
    setMode();
    ExpReqCnt = 1;
  }

  // ###################################################################################################

  public void toggleMsTimer() {

    // Stopping stores the elapsed ms. Starting stores the start time.
    if (msRun) {     
      msRun = false;
      msTimer = millis()-msTimer;
    } else {
      msRun = true;
      msTimer = millis();
    }
    DFU = true;
  
  }

  // ###################################################################################################

  public void toggleOE() {
      
    // OE control exists in modes 0 and 1. Enabling (servoOE 0) sends SO0. Disabling sends SO1 and
    // also clears enables and dither locally.
    if (comFlag < 1) return;
    if (AppMode > 1) return;
    if (servoOE > 0) {
      servoOE = 0;
      sendButton("SO0.");
    } else {
      servoOE = 1;
      sendButton("SO1.");
      ClearChEn();
      turnDitherOFF();
    }
    drawFlag = 1;
  }

  // ###################################################################################################
  
  public void turnDitherOFF() {
    // Only acts when dither is on. It zeroes the offset and sends the plain value so the servo is
    // not left offset.
    if (Dither) {
      Dither = false;
      DitherPhase = 0;
      DitherOffset = 0;
      appendOffset();
    }
  }

  // ###################################################################################################
 

  public void usbPortOp() {
    // Called from draw every usbInt ms while connected. With an empty buffer it counts 100 idle
    // calls, about 2 s at 20 ms, between "AP16." keepalive writes.
    usbLen = usbBuff.length();
    if (usbLen < 1) {
      WinAppCnt--;
      if (WinAppCnt < 0) {
        WinAppCnt = 100;
        usbPort.write("AP16.");
      }
      return;
    }
    // Sends at most usbPW characters per call. A 150-character buffer goes out as 64, 64 and 22
    // over three calls, about 60 ms.
    if (usbLen <= usbPW) {
      usbPort.write(usbBuff);
      usbBuff = "";
      usbLen = 0;
    } else {
      usbPort.write(usbBuff.substring(0,usbPW));
      usbBuff = usbBuff.substring(usbPW,usbBuff.length());
      usbLen = usbBuff.length();
    }
  }

  
  // ###################################################################################################  
  
  public void usbPortWrite(String zmsg) { if (comFlag > 0) usbBuff += zmsg; else usbBuff=""; }
  
  // ###################################################################################################
  
  public void valueChanged() {
    if (comFlag < 1) return;
    // Marks unsaved edits: green becomes yellow and blue becomes magenta. Other states are left
    // alone.
    switch (memLamp[servoTgt]) {
      case 1 : memLamp[servoTgt] = 2;  break; // greenish -> yellowish
      case 3 : memLamp[servoTgt] = 4;  break; // blueish -> red-blue
    }
  }
  
  // ###################################################################################################

  public void Help_Message() {
  // Rebuilds the help line from the mouse position. Later matches overwrite earlier ones, and "-"
  // means no hint.
  Help$ = "-";

  if (mX >= 12 && mX <= 270 && mY >= 8 && mY <= 38)
    Help$ = "Click to change App mode.";

  if (mY >= 12 && mY <= 37 && AppMode == 0) {

    if (mX > 401 && mX < 427)
      Help$ = "Click to change PCA9685 board number, 0 - 3.";

    if (mX > 454 && mX < 469)
      Help$ = "Click to decrement PWM frequency.";
        
    if (mX > 469 && mX < 511)
      Help$ = "PCA9685 PWM frequency (Hz).  Click to reset.";
        
    if (mX > 511 && mX < 525)
      Help$ = "Click to increment PWM frequency.";
    
    if (mX > 552 && mX < 567)
      Help$ = "Click to decrement dither offset.";
        
    if (mX > 567 && mX < 610) {
      Help$ = "Dither offset. ";
      if (Dither) Help$ += "Click to DISABLE dither signal.";
      else Help$ += "Click to ENABLE dither signal.";
    }  
    if (mX > 610 && mX < 623)
      Help$ = "Click to increment dither offset.";
    
  }
  
  if (mY >= 8 && mY <= 42) {

    if (AppMode == 0 && mX > 631 && mX < 677) {          
      if (servoOE > 0) Help$ = "PCA9685 OE = HIGH disabled. Click to enable.";
      else Help$ = "PCA9685 OE = LOW enabled. Click to disable.";
    }

    if (mX > 701 && mX < 772)
      Help$ = "Click to send RESET to micro.";
    
  }

  if (mY >= 46 && mY <= 658) {
    // Same row mapping as mousePressed. Slot 0 gets no channel hints in mode 3.
    int zCh = (mY-46)*16 / 612;
    if (zCh > 15) zCh = 15;
    zCh += Board*16;

    if (zCh > 0 || AppMode < 3) {
      if (mX < 61)
        Help$ = "Click to toggle channel " + str(zCh) + " enable.";

      if (mX >= 65 && mX <= 132)
        Help$ = "Channel " + str(zCh) + " slider value.";

      if (mX > 139 && mX < 155)
        Help$ = "Click to reduce channel " + str(zCh) + " lower limit.";  

      if (mX > 207 && mX < 223)
        Help$ = "Click to increase channel " + str(zCh) + " lower limit.";  

      if (mX >= 226 && mX < 243)
        Help$ = "Click to reduce channel " + str(zCh) + " value.";  

      if (mX > 672 && mX <= 687)
        Help$ = "Click to increase channel " + str(zCh) + " value.";  

      if (mX >= 243 && mX <= 672)
        Help$ = "Click and drag slider to adjust channel " + str(zCh) + " value.";  

      if (mX > 693 && mX < 709)
        Help$ = "Click to reduce channel " + str(zCh) + " upper limit.";  

      if (mX > 761 && mX < 777)
        Help$ = "Click to increase channel " + str(zCh) + " upper limit.";  

      if (mX > 154 && mX < 208)
        Help$ = "Channel " + str(zCh) + " lower limit. Click to set from slider.";

      if (mX > 708 && mX < 762)
        Help$ = "Channel " + str(zCh) + " upper limit. Click to set from slider.";

      if (mX > 784 && mX < 810 && AppMode == 0)
        Help$ = "Channel " + str(zCh) + " memory lamp. Click to recall. Hold to store.";
    }
  }

  if (mY >= 666 && mY <= 691) {
    if (mX >= 105 && mX <= 180) {
      if (comFlag < 1) Help$ = "USB port is disconnected. Click-left to connect.";
      else Help$ = "USB port is connected. Click-right to disconnect.";
    }
    
    if (mX >= 235 && mX <= 439)
      Help$ = "Messages received from USB port.";

    if (mX >= 494 && mX <= 682)
      Help$ = "Messages sent to the USB port.";

    if (mX >= 704 && mX <= 773 && AppMode == 0)
      Help$ = "Click to copy stored values to clipboard.";
    
    if (mX >= 696 && mX <= 779 && AppMode == 3) {
      // Stopped timer hint converts the period to revolutions per minute: 1500 ms gives 60000/1500
      // = 40.00 rpm.
      if (msRun) Help$ = "Click to Stop millisecond timer.";
      else if (msTimer == 0) Help$ = "Click to Start millisecond timer.";
      else Help$ = str(msTimer) + "ms = " + nf(60000.0F/PApplet.parseFloat(msTimer), 0, 2) + "rpm. Click to restart timer.";
    }

    
  }

  if (mY >= 696 && mY <= 722) {
    if (mX >= 105 && mX <= 705)
      Help$ = "Hello";
        
    if (mX >= 710 && mX <= 806)
      Help$ = "Author: Example Author     Released: " + Released$ ;
  
  }

  if (mX >= 12 && mX <= 51 && mY >= 683 && mY <= 722) 
    Help$ = "Click to change App mode.";

  
  // A repaint is requested only when the text actually changes, so hovering does not force
  // redraws.
  if (!Help$.equals(HelpLast$)) {
    HelpLast$ = Help$;
    drawFlag = 1;
  }  
}

  // ###################################################################################################

  public void settings() {
    // Window size matches the hard-coded coordinates used by the hit tests and drawing.
    size(824, 732);
  }

  public static void main(String[] passedArgs) {
    // Launches the sketch by class name and passes any command-line arguments after it.
    String[] appletArgs = new String[] { "Proc_16Ch_Controller" };
    if (passedArgs != null) PApplet.main(concat(appletArgs, passedArgs));
    else PApplet.main(appletArgs);
  }

}
