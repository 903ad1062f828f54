/*
 * Video view that turns touch gestures into UIBC input packets and hands them to wfdsink for the
 * Wi-Fi Display source. On the first touch it queries the UIBC status, which gives the source
 * video resolution and, when UIBC is enabled, creates gesture and pinch detectors. Gesture
 * callbacks and ScaleListener call sendUibcEvent, which maps view coordinates to video coordinates
 * using the size stored by onLayout. Packets are built in a shared buffer: a down event is only
 * buffered, and the following tap or fling is appended and the whole packet sent.
 */
package com.dortenia.miracastplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.VideoView;

public class WfdVideoView extends VideoView implements GestureDetector.OnGestureListener {
    private Context context; 
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Source video resolution decoded from the UIBC status in getUIBC; zero until then.
     */
    private int videoWidth, videoHeight;
    /**
     * View size from onLayout, used as the divisor when mapping touch points into video
     * coordinates.
     */
    private int layoutWidth, layoutHeight;
    /**
     * Type codes written as the first byte of each event in a UIBC packet; typeZoom is
     * package-visible so ScaleListener can pass it.
     */
    private final int typeDown = 0;
    private final int typeSingleTap = 1;
     private final int typeMove = 2;
    final int typeZoom = 5;
    private final int typeVerticalScroll = 6;
    private final int typeHorizontalScroll = 7;
    /**
     * -1 means unknown and triggers a query on the next touch, 0 means UIBC is disabled, and any
     * other value packs width and height.
     */
    private int uibcStatus = -1;
    /**
     * Written by ScaleListener with the latest pinch factor before it calls sendUibcEvent.
     */
    float scaleFactor = 1.0F;
    public WfdVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public WfdVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public WfdVideoView(Context context) {
        super(context);
        this.context = context;
    }
    
    /**
     * Holds a packet across calls; packetLength is the write position, and 0 means no packet is
     * open.
     */
    private byte[] packetBuffer = new byte[4096];
    private int packetLength = 0;
    
    /**
     * Stores one byte and returns the next write position.
     */
    private int writeByte(byte[] buffer, int pos, byte value)
    {
        buffer[pos] = value;
        return (pos + 1);
    }
    
    /**
     * Writes big-endian: for 0x1234 the buffer gets 0x12 then 0x34, and pos advances by 2.
     */
    private int writeShort(byte[] buffer, int pos, short value)
    {
        buffer[pos] = (byte)((value >> 8) & 0xff);
        pos++;
        buffer[pos] = (byte)(value & 0xff);
        return (pos + 1);
    }
    
    /**
     * Appends one event to the open packet, first writing a 4-byte header if none is open, and
     * sends when sendToSink is true. Touch types read coordinates from me1; for zoom, x and y are
     * the focus point in view pixels, and for scrolls they are signed distances.
     */
    final void sendUibcEvent(int type, MotionEvent me1, MotionEvent me2,
                             float x /*or distanceX*/, float y /*or distanceY*/, 
                             float factor/*scale factor for zoom*/,
                             boolean sendToSink)
    {
        // For either scroll type the signs are recorded and the distances made positive, then the
        // larger axis decides the type: x=600, y=-50 gives yNegative=1, y=50 and a horizontal
        // scroll, whichever scroll type was passed in.
        int xNegative = 0;
        int yNegative = 0;
        //change the type according to the moving direction
        switch (type) {
        case typeVerticalScroll:
        case typeHorizontalScroll:
            if (x < 0) {
                xNegative = 1;
                x = 0 - x;
            }
            if (y < 0) {
                yNegative = 1;
                y = 0 - y;
            }
            if (x > y)
                type = typeHorizontalScroll;
            else
                type = typeVerticalScroll;
        }
        
        //WFD must buffer the pakcet when receive a ACTION_DOWN event
        int pos = packetLength;
        // A new down always starts afresh, so a buffered down that was never followed by a sent
        // event is dropped.
        if (type == typeDown && 0 != pos) {
            //discard the previous onDown event
            pos = 0;
            Log.d("MiracastPlayerUIBC", "Discard a previous onDown event");
        }            
        // Header: two zero bytes, then a length placeholder at offset 2 that is filled in just
        // before sending.
        if (0 == pos) {
            Log.d("MiracastPlayerUIBC", "Start new UIBC packet from " + pos);
            //reserved, stays 0
            pos = writeShort(packetBuffer, pos, (short)0);
            //reserve space for packet length
            pos = writeShort(packetBuffer, pos, (short)0); 
        } else {
            Log.d("MiracastPlayerUIBC", "Combine with last UIBC packet from " + pos);
        }
        
        // Each event is a type byte, a 2-byte body length, then the body; touch and zoom bodies
        // are 6 bytes and scroll bodies 2, so touch and zoom events take 9 bytes and a scroll 5.
        switch (type) {
        case typeDown:
        case typeMove:
        case typeSingleTap:
        {
            pos = writeByte(packetBuffer, pos, (byte)type);
            pos = writeShort(packetBuffer, pos, (short)6); //length
            pos = writeByte(packetBuffer, pos, (byte)1); //no of touch points
            pos = writeByte(packetBuffer, pos, (byte)1);  //touch ID0, ID1
            // Maps a view pixel to a video pixel: x=540 in a 1080-wide layout with 1920-wide video
            // gives 960. layoutWidth comes from onLayout.
            short xPos = (short)(me1.getX()*videoWidth/layoutWidth);
            short yPos = (short)(me1.getY()*videoHeight/layoutHeight);
            pos = writeShort(packetBuffer, pos, xPos); //x-axis
            pos = writeShort(packetBuffer, pos, yPos); //y-axis
            Log.d("MiracastPlayerUIBC", "X-coordinate:" + xPos + "/Y-coordinate:" + yPos);
        }
            break;
        case typeZoom:
        {
            pos = writeByte(packetBuffer, pos, (byte)type);
            pos = writeShort(packetBuffer, pos, (short)6); //length
            pos = writeShort(packetBuffer, pos, (short)(videoWidth*x/layoutWidth)); //x value
            pos = writeShort(packetBuffer, pos, (short)(videoHeight*y/layoutHeight)); //y value
            byte z_int = 0; byte z_frac = 0;
            // The factor is split into an integer byte and a fraction byte in 1/256 units: 1.5
            // gives 1 and 128 (0x80), 0.75 gives 0 and 192 (0xC0).
            if (factor >= 1) {
                z_int = (byte) factor;
                factor = factor - z_int;
                pos = writeByte(packetBuffer, pos, z_int); //z integer
            } else {
                pos = writeByte(packetBuffer, pos, (byte)0);
            }
            z_frac = (byte)(factor * 256);
            pos = writeByte(packetBuffer, pos, z_frac); //z fraction
            Log.d("MiracastPlayerUIBC", "ZOOM factor:" + factor + " integraer:" + z_int + " fraction:" + z_frac + " center:" + x + "," + y);
        } 
            break;
        case typeHorizontalScroll:
        {
            // Scaled like touch points. With onFling's start-minus-end distances, a finger moving
            // left gives a positive distance, which gets the 0x2000 flag.
            x = videoWidth*x/layoutWidth;
            short xs = (short)x;
            if (0 == xNegative) { //positive distance, set the 0x2000 flag
                xs = (short)(xs | 0x2000);
            }
            pos = writeByte(packetBuffer, pos, (byte)type);
            pos = writeShort(packetBuffer, pos, (short)2); //length
            pos = writeShort(packetBuffer, pos, xs); //x value
        }
            break;
        case typeVerticalScroll:
        {
            y = videoHeight*y/layoutHeight;
            short ys = (short)y;
            if (0 == yNegative) { //positive distance, set the 0x2000 flag
                ys = (short)(ys | 0x2000);
            }
            pos = writeByte(packetBuffer, pos, (byte)type);
            pos = writeShort(packetBuffer, pos, (short)2); //length
            pos = writeShort(packetBuffer, pos, ys); //y value
        }
            break;
        default: //some event should not haddle as MotionEvent
            break;
        }
       
        // When not sending, packetLength keeps the packet open, which is how onDown's event is
        // carried into the next call.
        packetLength = pos;
        if (sendToSink) {
            Log.d("MiracastPlayerUIBC","Send UIBC packets, size = " + packetLength);
            // The length includes the header: a down followed by a tap gives 4 + 9 + 9 = 22.
            writeShort(packetBuffer, 2, (short)packetLength); //length
            wfdsink.sendUIBC(packetBuffer, packetLength);
            // Zero marks no packet open, so the next event starts a new header.
            packetLength = 0;
        }
    }
    
    /**
     * Long-press detection is off, so a held finger produces no long-press callback; multi-finger
     * events go to ScaleListener.
     */
    public void initGestureDetectors(Context context) {
        gestureDetector = new GestureDetector(context, this);
        gestureDetector.setIsLongpressEnabled(false);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
    }
    
    /**
     * Called from onTouchEvent while the status is unknown. A result such as 0x07800438 splits
     * into width 0x0780 (1920) and height 0x0438 (1080). Detectors are created only on this
     * enabled path, and onTouchEvent relies on that.
     */
    public void getUIBC() {
        //get the video resolution
        uibcStatus = wfdsink.queryUIBC();
        if (uibcStatus == -1) //retry to get the status
            Log.d("MiracastPlayerUIBC","Retry to query UIBC status");
        else if (uibcStatus == 0) //if UIBC is not enabled
            Log.d("MiracastPlayerUIBC","UIBC is disabled");
        else {
            videoWidth = (uibcStatus >> 16) & 0xFFFF;
            videoHeight = (uibcStatus) & 0xFFFF;
            Log.d("MiracastPlayerUIBC","UIBC is enabled, video resolution is " + videoWidth + "x" + videoHeight);
            //Init gesture detectors, whose listener is this view
            initGestureDetectors(context); 
        }
    }
    
    /**
     * Buffers the down without sending; the next tap or fling is appended to the same packet and
     * sent with it.
     */
    @Override
    public boolean onDown(MotionEvent e){
        Log.d("MiracastPlayerUIBC", "onDown: "+ e.toString());
        sendUibcEvent(typeDown, e, e, 
                      0, 0,
                      0, false);
        return true;
    }

    /**
     * Distances are start minus end; sendUibcEvent picks horizontal or vertical from the larger
     * one.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY){
        Log.d("MiracastPlayerUIBC", "onFling: " + e1.toString()+e2.toString() + " x:" + velocityX + " y:" + velocityY);
        sendUibcEvent(typeHorizontalScroll, e1, e2, 
                      e1.getX() - e2.getX(),e1.getY() - e2.getY(), 
                      0, true);
        return true;
    }

    /**
     * Records the view size that sendUibcEvent divides by when scaling coordinates.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d("MiracastPlayerUIBC", "onLayout: changed:" + changed + " left:" + left + " top:" + top + " right:" + right + " bottom:" + bottom);
        //need to set the width and height of layout
        layoutWidth = right - left;
        layoutHeight = bottom - top;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Log.d("MiracastPlayerUIBC", "onLongPress: " + e.toString());
    }

    /**
     * Consumes scrolls without sending anything; only flings produce scroll events.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        Log.d("MiracastPlayerUIBC", "onShowPress: " + e.toString());
    }

    /**
     * Appends the tap to the packet opened by onDown, if any, and sends it.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d("MiracastPlayerUIBC", "onSingleTapUp: " + e.toString());
        sendUibcEvent(typeSingleTap, e, e, 0, 0, 0, true);
        return true;
    }
    
    /**
     * The first touch only triggers the status query and is not forwarded, even if UIBC turns out
     * to be enabled. When UIBC is disabled it returns false, so the touch is not consumed.
     * Multi-finger events go to the pinch detector and single-finger ones to the gesture detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (uibcStatus == -1) //retry to get the status
            getUIBC();
        else if (uibcStatus == 0) //if UIBC is not enabled
            return false;
        else{
            if(event.getPointerCount() > 1){  
                return scaleDetector.onTouchEvent(event);
            }else{
                return gestureDetector.onTouchEvent(event);
            }
        }  
        return false;
    }
}
