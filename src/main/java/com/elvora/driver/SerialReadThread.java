/*
 * Reads the serial input on its own thread and cuts it into frames whose first byte counts the
 * bytes that follow. Each pass polls available(); when data is there, it reads up to 512 bytes and
 * keeps reading for up to one second until the frame is complete. It then copies the frame to
 * SerialDataComm.enqueue. While paused, it waits on writeCondition until resume and then clears
 * the queue. It ends when running is false, the stream is gone, or a read throws.
 */
package com.elvora.driver;

class SerialReadThread extends Thread {

    final SerialDataComm serial;

    SerialReadThread(SerialDataComm serialport) {
        super();
        serial = serialport;
    }

    @Override
    public void run() {
        super.run();
        try {
            byte[] buffer = new byte[512];
            // Stops once closePort clears running; interruption also ends it.
            while (!isInterrupted() && serial.running) {
                try {
                    if (serial.inputStream == null)
                        return;

                    if (serial.paused) {
                        try {
                            synchronized (serial.writeCondition) {
                                if (serial.paused) {
                                    serial.writeCondition.wait();
                                }
                            }
                            // Once woken, drops frames left in the queue from before the pause.
                            serial.clearQueue();
                        } catch (Exception e) {
                            e.printStackTrace();
                            serial.logger.logException(e);
                        }
                    } else {
                        int size = serial.inputStream.available();
                        long readStarted = System.currentTimeMillis();
                        // read the data in as bytes are coming in,
                        // then add them to the in memory queue
                        // after they complete
                        if (size > 0) {
                            size = serial.inputStream.read(buffer, 0, buffer.length);

                            // Read as unsigned. Example: a first byte of 5 means 5 more bytes, a
                            // frame of 6, so with 4 bytes read so far the loop below keeps
                            // reading.
                            int numBytesExpected = ((int) buffer[0] & 0xFF);

                            if (size > 0 && numBytesExpected > 0 && numBytesExpected + 1 > size) {
                                do {
                                    // The length byte is at most 255, so a frame of up to 256
                                    // bytes always fits the 512-byte buffer; remaining reaches 0
                                    // only if the buffer fills.
                                    int remaining = buffer.length - size;

                                    if (size < numBytesExpected + 1 && remaining > 0) {

                                        if (serial.inputStream.available() > 0) {
                                            size += serial.inputStream.read(buffer, size, remaining);
                                        } else {
                                            try {
                                                // Nothing more has arrived yet, so it polls every 10
                                                // ms until one second has passed since readStarted.
                                                Thread.sleep(10);
                                            } catch (Exception e) {
                                            }

                                        }
                                    } else {
                                        break;
                                    }

                                } while ((System.currentTimeMillis() - readStarted) <= 1000);
                            }

                            // Bytes past the frame in the same read are discarded. A length byte
                            // of 0, or a frame still short when the second is up, queues nothing.
                            if (numBytesExpected > 0 && size > numBytesExpected) {
                                // Exactly the length byte plus numBytesExpected bytes.
                                byte[] data = new byte[numBytesExpected + 1];
                                System.arraycopy(buffer, 0, data, 0, data.length);
                                serial.enqueue(data);
                            }
                        } else {
                            try {
                                Thread.sleep(10);
                            } catch (Exception e) {

                            }
                        }
                    }
                } catch (Exception e) {
                    // Any I/O error, such as the stream closed by closePort, ends the thread.
                    serial.logger.info("Serial port read interrupted.");
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            serial.logger.logException( e );
        }
    }
}
