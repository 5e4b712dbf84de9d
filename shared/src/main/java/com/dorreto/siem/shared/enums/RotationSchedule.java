package com.dorreto.siem.shared.enums;

/** File rotation trigger — by size or by time interval. */
public enum RotationSchedule { SIZE, TIME }
