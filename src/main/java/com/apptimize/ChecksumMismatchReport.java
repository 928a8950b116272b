package com.apptimize;

/**
 * Runs when the checksums of a replicated component still differ between this process and the
 * message received: reports the mismatch.
 */
class ChecksumMismatchReport extends BaseTask {
    final MessengerServiceBridge outer;
    final String name;
    final long msgChecksum;
    final long myChecksum;

    ChecksumMismatchReport(MessengerServiceBridge outer, String name, long msgChecksum, long myChecksum) {
        this.outer = outer;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        new ChecksumMismatchTask(this).run();
    }
}
