/*
 * Counts changes to config, mode and state; the constructor and clear both reset all three to
 * zero.
 */
package com.elvetia.pult;

class ParserAnswer {
    int configModified;
    int modeModified;
    int stateModified;
    ParserAnswer(){
        configModified=0;
        modeModified=0;
        stateModified=0;
    }

    void clear(){
        configModified=0;
        modeModified=0;
        stateModified=0;
    }
}
