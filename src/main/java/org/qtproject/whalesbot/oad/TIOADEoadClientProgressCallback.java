package org.qtproject.whalesbot.oad;

/**
 * Receives the progress and status of a TIOADEoadClient's image transfer.
 */
public interface TIOADEoadClientProgressCallback {
    void oadProgressUpdate(float progress, int blocksTransfered);

    void oadStatusUpdate(TIOADEoadDefinitions.oadStatusEnumeration statusCode);
}
