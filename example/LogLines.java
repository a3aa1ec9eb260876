import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs each argument at INFO, then waits for the StatsD client's 2-second flush. */
public class LogLines {
  public static void main(String[] args) throws InterruptedException {
    Logger logger = LoggerFactory.getLogger(LogLines.class);
    for (String arg : args) {
      logger.info(arg);
    }
    // Waiting 3 seconds outlasts the 2-second flush, so buffered counts are sent before exit.
    Thread.sleep(3000);
  }
}
