/*
 * Pairs a playable cloud recording's start and end as public Calendar fields.
 */
package com.pellarel.rain.bean;

import java.util.Calendar;

/**
 * 可播放的云录像信息.
 */

public class TVideoFile {
    public Calendar startTime;
    public Calendar endTime;
}
