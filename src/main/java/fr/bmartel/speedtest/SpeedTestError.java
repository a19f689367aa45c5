/*
 * Integer codes for speed test failures: an invalid HTTP response or a socket error.
 */
package fr.bmartel.speedtest;

public class SpeedTestError
{
  public static final int SPEED_TEST_ERROR_INVALID_HTTP_RESPONSE = 1;
  public static final int SPEED_TEST_ERROR_SOCKET_ERROR = 2;
}
