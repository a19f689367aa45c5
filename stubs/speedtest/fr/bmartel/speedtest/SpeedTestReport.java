/*
 * Stand-in for the jspeedtest library's report class (the served versions have another API).
 * SpeedTestActivity only passes it along, so it carries nothing.
 */
package fr.bmartel.speedtest;

public class SpeedTestReport {
}
