/*
 * Single-instance enum that gives the current time as an XML calendar. The calendar is built in
 * the UTC zone, so its offset is zero and toXMLFormat ends in Z. A factory configuration failure
 * becomes an unchecked IllegalStateException.
 */
package com.raltafen.clm.tools.assertion;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public enum DateUtils {
  INSTANCE;

  /**
   * The current instant in UTC, as the IssueInstant of an assertion.
   */
  public XMLGregorianCalendar currentXMLDateUTC() {
    try {
      return DatatypeFactory.newInstance()
        .newXMLGregorianCalendar(new GregorianCalendar(TimeZone.getTimeZone("UTC")));
    } catch (DatatypeConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }
}
