package cn.renrador.model.symbol;

/**
 * States of a board recording as reported to RecordBoardView.RecordBoardListener.
 */
public enum RecordState {
    START, PAUSE, CONTINUE, END, CANCEL, CODING, SAVING, COMPLETE, RESISTANCE, ERROR
}
