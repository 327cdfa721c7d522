// Stand-in for the servo controller board (the microcontroller with its PCA9685 boards or LX-16A servos)
// that Proc_16Ch_Controller drives over USB serial. It is not the board's firmware: it keeps the frequency
// and the limits and values of channels 0-15, and answers the program's commands as the board does.
// It reads the command stream on standard input, answers on standard output and prints every command
// it receives on standard error. Run it behind a pseudo-terminal, where Serial.list() finds it (as root):
//   socat pty,raw,echo=0,link=/dev/ttyUSB0 EXEC:"java stubs/ServoBoard.java"

import java.io.IOException;
import java.util.Arrays;

public class ServoBoard {

  static int freq = 50, channel = 0;
  // all four boards' channels are kept, so that ST<n>. of boards 1-3 has a place; SE0. reports 0-15
  static int[] lower = new int[64], value = new int[64], upper = new int[64];

  public static void main(String[] args) throws Exception {
    Arrays.fill(lower, 300);
    Arrays.fill(value, 900);
    Arrays.fill(upper, 1500);
    StringBuilder command = new StringBuilder();
    int c;
    while ((c = System.in.read()) >= 0) {
      command.append((char) c);
      if (c == '.' || command.length() == 1 && (c == '#' || c == '!')) {
        System.err.println(command);
        execute(command.toString());
        command.setLength(0);
      }
    }
  }

  static void execute(String command) throws Exception {
    if (command.equals("#")) answer("#");
    else if (command.equals("!")) answer("Board reset");
    else if (command.equals("SE0.")) {
      answer("#F=" + freq);
      answer("#L=" + list(lower));
      answer("#R=" + list(value));
      answer("#U=" + list(upper));
    }
    else if (command.matches("(SF|ST|SV|SL|SU)-?\\d+\\.")) {
      int number = Integer.parseInt(command.substring(2, command.length() - 1));
      switch (command.substring(0, 2)) {
        case "SF" : freq = number;  break;
        case "ST" : channel = number;  break;
        case "SV" : value[channel] = number;  break;
        case "SL" : lower[channel] = number;  break;
        case "SU" : upper[channel] = number;  break;
      }
    }
  }

  static String list(int[] values) {
    StringBuilder text = new StringBuilder();
    for (int ch = 0; ch < 16; ch++) text.append(ch > 0 ? "," : "").append(values[ch]);
    return text.toString();
  }

  // one line at a time, with a pause, as the program reads one line an event
  static void answer(String line) throws IOException, InterruptedException {
    System.out.print(line + "\n");
    System.out.flush();
    Thread.sleep(50);
  }
}
