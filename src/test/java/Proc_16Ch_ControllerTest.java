/*
 * Tests the sketch by calling its setup(), mouse, key, serial and draw handlers directly, with
 * Serial mocked so that no real port is opened. The connect() step opens a single mocked port
 * before each test. The helpers then stand in for Processing's event dispatch: they set mouseX,
 * mouseY or keyCode and call the handler. Commands the sketch queues collect in usbBuff and are
 * drained by sent(). Device replies reach the sketch through receive(), one serialEvent per line.
 */
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;

import processing.core.PApplet;
import processing.core.PSurfaceNone;
import processing.serial.Serial;

// The sketch runs its own setup() and handlers without a window: a PSurfaceNone for cursor(), its
// sketch path and primary graphics set as runSketch() sets them, and one port in Serial.list(), a mock.
class Proc_16Ch_ControllerTest {

  /**
   * The port setup() constructed; being a Mockito mock, it records every write and stop made on
   * it.
   */
  Serial port;
  /**
   * The instance initializer runs before any test or setup() call, so the sketch has a surface,
   * path and graphics it could not get without runSketch().
   */
  Proc_16Ch_Controller sketch = new Proc_16Ch_Controller() {{
    surface = new PSurfaceNone(null);
    sketchPath();
    // The 824 by 732 size matches the window size that startOpensTheWindowOnTheModeZeroBackground
    // checks.
    g = makeGraphics(824, 732, JAVA2D, null, true);
    g.beginDraw();
  }};

  @BeforeEach
  void connect() {
    // Both mocks end with the try block, so later tests see the real Serial.list() and constructor
    // unless they mock them again.
    try (MockedStatic<Serial> serial = mockStatic(Serial.class);
         MockedConstruction<Serial> opened = mockConstruction(Serial.class)) {
      serial.when(Serial::list).thenReturn(new String[] {"/dev/ttyUSB0"});
      sketch.setup();
      // get(0) is the Serial created for the first listed port.
      port = opened.constructed().get(0);
    }
  }

  /**
   * The mouse fields are set first because the handlers read them rather than taking arguments.
   */
  void press(int x, int y, int button) {
    sketch.mouseX = x;
    sketch.mouseY = y;
    sketch.mouseButton = button;
    sketch.mousePressed();
  }

  void click(int x, int y, int button) {
    press(x, y, button);
    sketch.mouseReleased();
  }

  void click(int x, int y) {
    click(x, y, PApplet.LEFT);
  }

  // what the sketch has sent since the last call
  String sent() {
    // usbBuff accumulates commands across handler calls, so clearing it makes each assertion see
    // only the output of the steps since the previous call.
    String buff = sketch.usbBuff;
    sketch.usbBuff = "";
    return buff;
  }

  void receive(String... lines) {
    for (String line : lines) {
      // readString() is stubbed again for each line with its trailing newline, so each line
      // arrives in its own serialEvent.
      when(port.readString()).thenReturn(line + "\n");
      sketch.serialEvent(port);
    }
  }

  // one 20 ms step of draw()
  void tick() {
    // Setting nextMillis one interval in the past makes draw()'s timer step due now; with millis()
    // at 1000 and a 20 ms interval, nextMillis becomes 980.
    sketch.nextMillis = sketch.millis() - sketch.interval;
    sketch.draw();
  }

  @Test
  void startOpensTheWindowOnTheModeZeroBackground() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream console = System.out;
    Proc_16Ch_Controller app = new Proc_16Ch_Controller();
    System.setOut(new PrintStream(out, true));
    try {
      PApplet.runSketch(new String[] {"Proc_16Ch_Controller"}, app);
      // Polls at most 200 times at 50 ms, about 10 s, for setup() to print Ready!.
      for (int i = 0; i < 200 && !out.toString().contains("Ready!"); i++) Thread.sleep(50);
    } finally {
      // Restored in finally so a failed start still leaves System.out working for later tests.
      System.setOut(console);
    }
    assertTrue(out.toString().contains("Ready!"));
    assertEquals(824, app.width);
    assertEquals(732, app.height);
    assertEquals(824, app.img.width);
    assertNotEquals("None", app.msgCOM);
    app.getSurface().stopThread();
    app.closeCOMPort();
  }

  @Test
  void handshakePingsAndLoadsTheDeviceData() {
    // With the count one short, the next tick reaches the ping, which writes # to the port.
    sketch.PingCnt = 49;
    tick();
    verify(port).write("#");

    // The device echoing # makes the sketch ask for mode 0's data with SE0.
    receive("#");
    assertEquals("SE0.", sent());
    // F sets the frequency, L the lower limits, R the stored values and U the upper limits, one
    // value per channel 0 to 15.
    receive("#F=60", "#L=1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16",
      "#R=20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35", "#U=40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55");
    assertEquals(60, sketch.Freq);
    assertEquals(16, sketch.servoVLL[15]);
    assertEquals(20, sketch.memVal[0]);
    assertEquals(55, sketch.servoVUL[15]);
    assertEquals("Ready", sketch.msgRx);
  }

  @Test
  void deviceLinesThatAreNotData() {
    receive("Board reset");
    assertEquals("Board reset", sketch.msgRx.trim());
    receive("#X12");
    assertEquals("ERROR - loading data", sketch.msgRx);
    // An empty list leaves the default lower limit of 300 in place.
    receive("#L=");
    assertEquals(300, sketch.servoVLL[0]);
  }

  @Test
  void comFieldOpensTheNextPortAndClosesIt() {
    assertEquals("/dev/ttyUSB0", sketch.msgCOM);
    try (MockedStatic<Serial> serial = mockStatic(Serial.class);
         MockedConstruction<Serial> opened = mockConstruction(Serial.class,
           (next, opening) -> assertEquals(List.of(sketch, "/dev/ttyUSB1", 115200), opening.arguments()))) {
      serial.when(Serial::list).thenReturn(new String[] {"/dev/ttyUSB0", "/dev/ttyUSB1"});
      click(150, 678);
      verify(port).stop();
      assertEquals("/dev/ttyUSB1", sketch.msgCOM);
      assertSame(opened.constructed().get(0), sketch.usbPort);

      click(150, 678, PApplet.RIGHT);
      verify(sketch.usbPort).stop();
      assertEquals(0, sketch.comFlag);
      assertEquals("----", sketch.msgCOM);
      assertEquals("COM Port Closed", sketch.msgTx);
    }
  }

  @Test
  void appModeStepsBothWaysAndAsksForTheModesData() {
    click(100, 20);
    assertEquals(1, sketch.AppMode);
    assertEquals(270, sketch.servoVUL[0]);
    // Two right clicks here move AppMode from 1 to 3, where the lower limit default is -1000.
    click(30, 700, PApplet.RIGHT);
    click(30, 700, PApplet.RIGHT);
    assertEquals(3, sketch.AppMode);
    assertEquals(-1000, sketch.servoVLL[5]);
    receive("#");
    assertEquals("SE3.", sent());
  }

  @Test
  void boardNumberStaysWithinZeroToThreeAndOffsetsTheRows() {
    // Four increments from board 0 would reach 4, but the field stops at 3.
    for (int i = 0; i < 4; i++) click(414, 24);
    assertEquals(3, sketch.Board);
    // y=140 falls on row 2, and board 3 offsets it by 3*16, giving channel 50.
    click(30, 140);
    assertTrue(sketch.Ch_En[50]);
    assertEquals("ST50.SV900.", sent());
    click(414, 24, PApplet.RIGHT);
    assertEquals(2, sketch.Board);
    click(100, 20);
    // On board 2 the first row is channel 32, so the increment changes servoVal[32] from 135 to
    // 136 and leaves channel 0 at 135.
    click(680, 66);
    assertEquals(136, sketch.servoVal[32]);
    assertEquals(135, sketch.servoVal[0]);
  }

  @Test
  void frequencyStepsResetsAndStaysInRange() {
    click(518, 24);
    assertEquals("SF51.", sent());
    // A right click on the middle field sets 60 and a left click sets 50.
    click(489, 24, PApplet.RIGHT);
    assertEquals("SF60.", sent());
    click(489, 24);
    assertEquals("SF50.", sent());
    // Decrementing at 40 and incrementing at 200 both send nothing, so 40 and 200 bound the
    // frequency.
    sketch.Freq = 40;
    click(460, 24);
    sketch.Freq = 200;
    click(518, 24);
    assertEquals("", sent());
    assertEquals(200, sketch.Freq);
  }

  @Test
  void ditherNeedsAnEnabledChannelThenSwingsItsValue() {
    click(588, 24);
    assertFalse(sketch.Dither);
    click(30, 66);
    click(616, 24);
    click(588, 24);
    assertTrue(sketch.Dither);
    sent();
    String swing = "";
    // Forcing DitherCnt to 1 advances the dither one phase per tick, giving 902, 900, 898, 900
    // around the value 900.
    for (int phase = 0; phase < 4; phase++) {
      sketch.DitherCnt = 1;
      tick();
      swing += sent();
    }
    assertEquals("ST0.SV902.ST0.SV900.ST0.SV898.ST0.SV900.", swing);
  }

  @Test
  void outputEnableAndDisableClearsChannelsAndDither() {
    click(654, 24);
    assertEquals("SO0.", sent());
    click(30, 66);
    click(588, 24);
    sent();
    // Turning output back on also disables channel 0 and sends its value, and it stops dither.
    click(654, 24);
    assertEquals("SO1.ST0.SV900.", sent());
    assertFalse(sketch.Ch_En[0]);
    assertFalse(sketch.Dither);
  }

  @Test
  void resetClearsEnablesAndMemoryLamps() {
    click(30, 66);
    click(680, 66);
    assertEquals(2, sketch.memLamp[0]);
    sent();
    click(736, 24);
    assertEquals("!", sent());
    assertFalse(sketch.Ch_En[0]);
    assertEquals(1, sketch.memLamp[0]);
  }

  @Test
  void channelEnableTogglesAndHeldSetsAllSixteen() {
    // The press alone toggles channel 1; mDwn=1 and a tick before release make draw() treat it as
    // a hold, which enables the whole board's sixteen channels.
    press(30, 104, PApplet.LEFT);
    assertEquals("ST1.SV900.", sent());
    sketch.mDwn = 1;
    tick();
    sketch.mouseReleased();
    for (int ch = 0; ch < 16; ch++) assertTrue(sketch.Ch_En[ch]);
    assertFalse(sketch.Ch_En[16]);
    sent();
    click(30, 104);
    assertEquals("ST1.SV0.", sent());

    // After the board moves to 1, the same hold enables channels 16 to 31 instead.
    click(414, 24);
    press(30, 104, PApplet.LEFT);
    sketch.mDwn = 1;
    tick();
    sketch.mouseReleased();
    for (int ch = 16; ch < 32; ch++) assertTrue(sketch.Ch_En[ch]);
    assertFalse(sketch.Ch_En[1]);
  }

  @Test
  void channelEnableSendsPerMode() {
    String[] on = {"SO0.", "ST1.SV7.", "LT1.LV7."}, off = {"SO1.", "SD1.", "LT1.LV0."};
    for (int mode = 1; mode <= 3; mode++) {
      click(100, 20);
      sent();
      sketch.servoVal[1] = 7;
      click(30, 104);
      assertEquals(on[mode - 1], sent());
      click(30, 104);
      assertEquals(off[mode - 1], sent());
    }
  }

  @Test
  void lxServoModeGuardsChannelZero() {
    // A right click from mode 0 wraps to mode 3, where channel 0 cannot be enabled and its limit
    // and value clicks send nothing.
    click(100, 20, PApplet.RIGHT);
    click(30, 66);
    click(215, 66);
    click(450, 66);
    assertFalse(sketch.Ch_En[0]);
    assertEquals(-1000, sketch.servoVLL[0]);
    assertEquals(0, sketch.servoVal[0]);
    assertEquals("", sent());
  }

  @Test
  void channelValueFollowsSliderButtonsAndKeysWithinItsLimits() {
    click(30, 66);
    sent();
    click(680, 66);
    click(230, 66);
    assertEquals("ST0.SV901.ST0.SV900.", sent());

    // Pressing on the slider knob and dragging to x=700 moves the value up only as far as the
    // upper limit, 1500.
    press(sketch.JoyXval[0], 66, PApplet.LEFT);
    sent();
    sketch.mouseX = 700;
    sketch.mouseDragged();
    sketch.mouseReleased();
    assertEquals(1500, sketch.servoVal[0]);
    assertEquals("ST0.SV1500.", sent());
    click(680, 66);
    assertEquals("", sent());

    click(30, 142);
    sent();
    // SHIFT then LEFT steps every enabled channel down by five: channel 0 goes from 1500 to 1495
    // and channel 2 from 900 to 895.
    sketch.keyCode = PApplet.SHIFT;
    sketch.keyPressed();
    sketch.keyCode = PApplet.LEFT;
    sketch.keyPressed();
    sketch.keyReleased();
    assertEquals("ST0.SV1495.ST2.SV895.", sent());
  }

  @Test
  void valueStepsOfFiveStopAtTheChannelsLimits() {
    click(100, 20);
    click(30, 66);
    // A step of five from 269 stops at mode 1's upper limit of 270, and one from 1 stops at 0.
    sketch.servoVal[0] = 269;
    sketch.keySHIFT = true;
    click(680, 66);
    assertEquals(270, sketch.servoVal[0]);
    sketch.servoVal[0] = 1;
    click(230, 66);
    assertEquals(0, sketch.servoVal[0]);
  }

  @Test
  void limitsStepSetAndResetWithinTheModesRangeAndKeepLowerBelowUpper() {
    click(215, 66);
    assertEquals("ST0.SL301.", sent());
    // A left click here sets the lower limit to the current value of 900, and a right click resets
    // it to 100.
    click(180, 66);
    assertEquals("ST0.SL900.", sent());
    click(180, 66, PApplet.RIGHT);
    assertEquals("ST0.SL100.", sent());
    click(735, 66, PApplet.RIGHT);
    assertEquals("ST0.SU1500.", sent());
    click(769, 66);
    assertEquals("", sent());

    sketch.keySHIFT = true;
    sketch.servoVLL[0] = 102;
    click(145, 66);
    assertEquals("ST0.SL100.", sent());

    sketch.keySHIFT = false;
    sketch.servoVLL[0] = 500;
    sketch.servoVUL[0] = 501;
    sketch.servoVal[0] = 501;
    // Lowering the upper limit from 501 to 500 also pushes the lower limit down to 499 and the
    // value down to 500.
    click(700, 66);
    assertEquals("ST0.SU500.", sent());
    assertEquals(499, sketch.servoVLL[0]);
    assertEquals(500, sketch.servoVal[0]);

    sketch.servoVLL[0] = 1499;
    sketch.servoVUL[0] = 1500;
    click(215, 66);
    sent();
    // A reset that would cross the other limit gives one past it, so the results are 1501 and 99.
    click(735, 66, PApplet.RIGHT);
    assertEquals("ST0.SU1501.", sent());
    sketch.servoVLL[0] = 100;
    sketch.servoVUL[0] = 101;
    click(700, 66);
    sent();
    click(180, 66, PApplet.RIGHT);
    assertEquals("ST0.SL99.", sent());
  }

  @Test
  void memoryLampHeldStoresAndClickRecalls() {
    click(680, 66);
    assertEquals(2, sketch.memLamp[0]);
    // Holding the lamp stores the current value 901 and sets the lamp to 3; a later change makes
    // it 4.
    press(797, 66, PApplet.LEFT);
    sketch.mDwn = 1;
    tick();
    sketch.mouseReleased();
    assertEquals(3, sketch.memLamp[0]);
    assertEquals(901, sketch.memVal[0]);
    sent();
    click(215, 66);
    click(680, 66);
    assertEquals(4, sketch.memLamp[0]);
    sent();
    // A recall click sends the stored value, lower limit and upper limit in that order and sets
    // the lamp back to 3.
    click(797, 66);
    assertEquals("ST0.SV0.ST0.SL300.ST0.SU1500.", sent());
    assertEquals(901, sketch.servoVal[0]);
    assertEquals(3, sketch.memLamp[0]);
  }

  @Test
  void copyPutsTheStoredValuesOnTheClipboard() throws Exception {
    sketch.memVLL[10] = 310;
    // A left click copies C arrays and a right click copies a #define per value.
    click(736, 675);
    String arrays = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    assertTrue(arrays.contains("#define Freq 50"));
    assertTrue(arrays.contains("int SLL[] = {300,300,300,300,300,300,300,300,300,300,310,300,300,300,300,300};"));
    click(736, 675, PApplet.RIGHT);
    String list = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    assertTrue(list.contains("#define SLLA 310\t// servo 10 lower limit value"));
    assertTrue(list.contains("#define SRVF 900"));
  }

  @Test
  void millisecondTimerStartsStopsAndShowsRpm() throws Exception {
    click(100, 20, PApplet.RIGHT);
    // The first click starts the timer and the second stops it, after which Help$ shows the time
    // and the rpm.
    click(737, 678);
    assertTrue(sketch.msRun);
    Thread.sleep(30);
    click(737, 678);
    assertFalse(sketch.msRun);
    assertTrue(sketch.msTimer >= 30);
    assertTrue(sketch.Help$.startsWith(sketch.msTimer + "ms = "));
    assertTrue(sketch.Help$.contains("rpm"));
  }

  @Test
  void exportRequestSendsTheMode() {
    click(750, 710);
    assertEquals("SE0.", sent());
  }

  @Test
  void helpLineFollowsTheMouse() {
    sketch.mouseX = 518;
    sketch.mouseY = 24;
    sketch.mouseMoved();
    assertEquals("Click to increment PWM frequency.", sketch.Help$);
    sketch.mouseX = 30;
    sketch.mouseY = 180;
    sketch.mouseMoved();
    assertEquals("Click to toggle channel 3 enable.", sketch.Help$);
  }

  @Test
  void cornerClickTogglesTheMouseCrossHair() {
    click(5, 5);
    assertEquals(1, sketch.mON);
    tick();
    click(5, 5);
    assertEquals(0, sketch.mON);
  }

  @Test
  void nothingIsSentWhileNoPortIsOpen() {
    // An empty list leaves no port to open, so msgCOM becomes - NA -.
    try (MockedStatic<Serial> serial = mockStatic(Serial.class)) {
      serial.when(Serial::list).thenReturn(new String[0]);
      click(150, 678);
    }
    assertEquals("- NA -", sketch.msgCOM);
    // Clearing the recorded calls means verifyNoInteractions checks only the clicks and tick that
    // follow.
    clearInvocations(port);
    click(518, 24);
    click(30, 66);
    click(680, 66);
    click(736, 24);
    click(750, 710);
    tick();
    assertEquals("", sketch.usbBuff);
    verifyNoInteractions(port);
  }

  @Test
  void exitTellsTheDevice() {
    Proc_16Ch_Controller bare = new Proc_16Ch_Controller();
    // A bare sketch has no surface, so exit() writes XX. and then fails in super.exit() without
    // ending the JVM.
    bare.usbPort = port = mock(Serial.class);
    bare.comFlag = 1;
    // super.exit() needs a surface, which ends the JVM when it has one
    assertThrows(NullPointerException.class, bare::exit);
    verify(port).write("XX.");
  }
}
