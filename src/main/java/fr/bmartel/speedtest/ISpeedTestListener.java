/*
 * Callbacks a speed test makes for download and upload: an error code with a message, a packet
 * rate in bits per second for each report interval, and progress as a percent with a report.
 */
package fr.bmartel.speedtest;

public interface ISpeedTestListener
{
  void onDownloadError(int errorCode, String errorMessage);
  
  void onDownloadPacketsReceived(int downloadReportInterval, float ratePacketInBitsPerSeconds, float reportTime);
  
  void onDownloadProgress(float progressPercent, SpeedTestReport downloadReport);
  
  void onUploadError(int errorCode, String errorMessage);
  
  void onUploadPacketsReceived(int uploadReportInterval, float ratePacketInBitsPerSeconds, float reportTime);
  
  void onUploadProgress(float progressPercent, SpeedTestReport uploadReport);
}
