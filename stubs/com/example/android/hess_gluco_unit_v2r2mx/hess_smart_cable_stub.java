/*
 * Unlike a real connection, IN transfers return bytes queued by send, from one static queue shared
 * by every connection, one queued array per call, with bytes past length dropped; releaseInterface
 * queues an empty marker so that a waiting read returns -1.
 */
package com.example.android.hess_gluco_unit_v2r2mx;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the USB smart cable, a device that is not rebuilt here. {@link #device} builds the
 * cable as the USB host lists it: one interface with one bulk IN endpoint. As a Robolectric shadow
 * of UsbDeviceConnection it hands the bytes given to {@link #send} to bulkTransfer on the IN
 * endpoint; Robolectric's own connection only writes the caller's buffer out.
 */
@Implements(UsbDeviceConnection.class)
public class hess_smart_cable_stub extends ShadowUsbDeviceConnection {
    private static final byte[] RELEASED = new byte[0];
    private static final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<byte[]>();
    private volatile boolean released = false;

    public static UsbDevice device(int vendorId, int productId) {
        UsbEndpoint bulkIn = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        serial.setEndpoints(new UsbEndpoint[] {bulkIn});
        UsbConfiguration configuration = new UsbConfiguration(1, "cable", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {serial});
        return new UsbDevice.Builder("/dev/bus/usb/" + vendorId + "/" + productId, vendorId, productId, 0, 0, 0, "cable", "smart cable", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    public static UsbDevice device() {
        return device(0x2341, 0x0043);
    }

    /** Bytes the cable sends to the host, read by the next bulkTransfer on the IN endpoint. */
    public static void send(byte... bytes) {
        outgoing.add(bytes);
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        released = false;
        outgoing.clear();
        return super.claimInterface(intf, force);
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        released = true;
        outgoing.add(RELEASED);
        return super.releaseInterface(intf);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) return super.bulkTransfer(endpoint, buffer, length, timeout);
        if (released) return -1;
        byte[] bytes;
        try {
            // As on a real device, a timeout of 0 waits until the cable sends something.
            bytes = (timeout == 0) ? outgoing.take() : outgoing.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return -1;
        }
        if (bytes == null) return 0;
        if (bytes == RELEASED) return -1;
        int count = Math.min(length, bytes.length);
        System.arraycopy(bytes, 0, buffer, 0, count);
        return count;
    }
}
