/*
 * Describes one device parameter: its name, info text, role flags and a list of SubParametr
 * entries. setTypes sets the role flags from an XMLParam. The Is* methods report those flags. The
 * getters scan SubParametres in list order for the first entry that carries a given role flag, and
 * return either that entry or the newest value it holds.
 */
package com.elvetia.pult;

import java.util.ArrayList;

class Parametr {
  /**
   * setTypes compares visibility strings to these constants exactly and case-sensitively; EXPERT
   * and CONFIG both lead to configType.
   */
  final static String STATE = "State";
  final static String MODE = "Mode";
  final static String SESSION = "Session";
  final static String CONFIG = "Config";
  final static String EXPERT = "Expert";
  final static String INFO = "Info";
  final static String MESSAGE = "Message";
  final static String DIAGNOSTIC = "Diagnostic";

  String Name;
  String Info;
  int Hash;
  XMLParam xmlParam;
  boolean complexType;
  boolean stateType;
  boolean modeType;
  boolean programType;
  boolean configType;
  boolean sessionType;
  boolean infoType;
  boolean messageType;
  boolean diagType;
  boolean signal;
  ArrayList<SubParametr> SubParametres;

  Parametr() {
    stateType = false;
    modeType = false;
    programType = false;
    configType = false;
    sessionType = false;
    infoType = false;
    messageType = false;
    diagType = false;
    complexType = false;

    signal = false;

    SubParametres = new ArrayList<SubParametr>();
  }

  /**
   * Only turns flags on and never clears them, so calling it twice with different XMLParams gives
   * the union of both. Visibility strings that match no constant are ignored.
   */
  void setTypes(XMLParam t_xmlParam) {
    // A null visibility list leaves every visibility flag false, but the flag and values checks
    // still run.
    if (t_xmlParam.visibility != null) {
      for (String ss : t_xmlParam.visibility) {
        if (ss.equals(STATE)) {
          stateType = true;
        } else if (ss.equals(MODE)) {
          modeType = true;
        } else if (ss.equals(EXPERT) || ss.equals(CONFIG)) {
          configType = true;
        } else if (ss.equals(SESSION)) {
          sessionType = true;
        } else if (ss.equals(INFO)) {
          infoType = true;
        } else if (ss.equals(MESSAGE)) {
          messageType = true;
        } else if (ss.equals(DIAGNOSTIC)) {
          diagType = true;
        }
      }
    }
    if (t_xmlParam.flag != null) {
      // Only the exact string "1" marks the parameter as programmable; any other flag text leaves
      // programType false.
      if (t_xmlParam.flag.equals("1")) {
        programType = true;
      }
    }
    // More than one value makes the parameter complex; zero or one value leaves complexType false.
    if (t_xmlParam.values.size() > 1) {
      complexType = true;
    }
  }


  boolean IsState() {
    return stateType;
  }

  boolean IsMode() {
    return modeType;
  }

  boolean IsProgramming() {
    return programType;
  }

  boolean IsConfig() {
    return configType;
  }

  boolean IsMessage() {
    return messageType;
  }

  boolean IsInfo() {
    return infoType;
  }

  boolean IsDiag() {
    return diagType;
  }

  boolean IsSession() {
    return sessionType;
  }


  /**
   * Returns the first sub-parameter flagged measured, or null if none is.
   */
  SubParametr getStateSubParametr() {
    for (SubParametr tempSubParametr : SubParametres) {
      if (tempSubParametr.measured)
        return tempSubParametr;
    }
    return null;
  }

  SubParametr getModeSubParametr() {
    for (SubParametr tempSubParametr : SubParametres) {
      if (tempSubParametr.mode)
        return tempSubParametr;
    }
    return null;
  }

  SubParametr getConfigSubParametr() {
    for (SubParametr tempSubParametr : SubParametres) {
      if (tempSubParametr.config)
        return tempSubParametr;
    }
    return null;
  }

  SubParametr getSessionSubParametr() {
    for (SubParametr tempSubParametr : SubParametres) {
      if (tempSubParametr.measured) return tempSubParametr;
    }
    return null;
  }

  SubParametr getListSubParametr(){
    for (SubParametr tempSubParametr : SubParametres) {
      if (tempSubParametr.list) return tempSubParametr;
    }
    return null;
  }

  /**
   * Takes the first desired sub-parameter and returns its newest (last) value. If that entry has
   * no values the result is null, even when a later desired entry has some.
   */
  Value getStateDesiredSubParametrValue() {
    for (SubParametr tempSubParametr : SubParametres) {
      if (tempSubParametr.desired) {
        if (tempSubParametr.values.size() > 0) return tempSubParametr.values.get(tempSubParametr.values.size() - 1);
        return null;
      }
    }
    return null;
  }

  Value getStateMeasuredSubParametrValue() {
    for (SubParametr tempSubParametr : SubParametres) {
      if (tempSubParametr.measured) {
        if (tempSubParametr.values.size() > 0) return tempSubParametr.values.get(tempSubParametr.values.size() - 1);
        return null;
      }
    }
    return null;
  }

  /**
   * Prefers the newest value of the first measured sub-parameter and falls back to the first
   * config one only when no measured entry exists. A measured entry with an empty list still
   * yields null without trying config.
   */
  Value getParamRefSubParametrValue() {
    for (SubParametr tempSubParametr : SubParametres) {
      if (tempSubParametr.measured) {
        if (tempSubParametr.values.size() > 0) return tempSubParametr.values.get(tempSubParametr.values.size() - 1);
        return null;
      }
    }
    for (SubParametr tempSubParametr : SubParametres) {
      if (tempSubParametr.config) {
        if (tempSubParametr.values.size() > 0) return tempSubParametr.values.get(tempSubParametr.values.size() - 1);
        return null;
      }
    }
    return null;
  }

  Value getStateAlarmSubParametrValue() {
    for (SubParametr tempSubParametr : SubParametres) {
      if (tempSubParametr.alarm) {
        if (tempSubParametr.values.size() > 0) return tempSubParametr.values.get(tempSubParametr.values.size() - 1);
        return null;
      }
    }
    return null;
  }

  /**
   * Unlike the value getters, this keeps scanning every alarm sub-parameter and checks the first
   * stored value, not the last. It returns true as soon as one of those is out of range.
   */
  boolean getStateAlarmSubParametrExist() {
    for (SubParametr tempSubParametr : SubParametres) {
      if (tempSubParametr.alarm && tempSubParametr.values.size() > 0 && tempSubParametr.values.get(0).outOfRange) return true;
    }
    return false;
  }
}
