/*
 * Tests the StatsD appender end to end and with unusable settings. The first test binds a UDP
 * socket as the receiving agent, configures logback from the example XML, logs five lines, and
 * waits until the expected counter lines arrive. The second test checks that a missing host or an
 * out-of-range port leaves the appender with a no-op client.
 */
package com.atlassian.logback.statsd;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.timgroup.statsd.NoOpStatsDClient;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StatsdAppenderTest {

  @Test
  void countsMatchingMessagesFromLogbackXml() throws Exception {
    // Port 0 lets the system choose a free loopback port, and the five-second timeout makes
    // receive throw instead of hanging if counters never arrive.
    try (DatagramSocket agent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      agent.setSoTimeout(5000);
      // The property is set before doConfigure, so it is already present when the configuration
      // file is read.
      System.setProperty("statsd.port", String.valueOf(agent.getLocalPort()));
      LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
      // Resetting removes appenders from any earlier configuration, so only the example file's
      // setup is active.
      context.reset();
      JoranConfigurator configurator = new JoranConfigurator();
      configurator.setContext(context);
      configurator.doConfigure("example/logback.xml");

      Logger logger = LoggerFactory.getLogger("test");
      logger.info("User alice logged in from 10.0.0.1");
      logger.info("User alice logged in from 10.0.0.1");
      logger.info("User bob logged in from 10.0.0.2");
      logger.info("Login failed for carol");
      logger.info("Nothing to count");

      // The two identical alice lines add up to one count of 2, and no expected entry covers the
      // last line.
      List<String> expected =
          List.of(
              "user.login:2|c|#env:example,ip:10.0.0.1,user:alice",
              "user.login:1|c|#env:example,ip:10.0.0.2,user:bob",
              "login.failed:1|c|#env:example");
      Set<String> received = new HashSet<>();
      byte[] buffer = new byte[8192];
      // One packet may hold several newline-separated metrics, and packets can arrive in any
      // order. The loop therefore keeps reading until every expected line has been seen and
      // ignores any extras.
      while (!received.containsAll(expected)) {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        agent.receive(packet);
        String text =
            new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        received.addAll(List.of(text.split("\n")));
      }
      // Resetting again stops the configured appenders before the socket is closed.
      context.reset();
    }
  }

  @Test
  void fallsBackToNoOpClientWithoutUsableHostAndPort() {
    StatsdAppender noHost = new StatsdAppender();
    noHost.setPort(8125);
    noHost.start();
    assertInstanceOf(NoOpStatsDClient.class, noHost.getStatsdClient());

    StatsdAppender badPort = new StatsdAppender();
    badPort.setHost("localhost");
    // 70000 is above 65535, the highest UDP port.
    badPort.setPort(70000);
    badPort.start();
    assertInstanceOf(NoOpStatsDClient.class, badPort.getStatsdClient());
  }
}
