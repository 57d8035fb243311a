package id.torsalin.ehremployee;

/**
 * The ID card step for attendance, which choose's absen opens: scan with no parameter, so it ends
 * at pin with parameter "absen".
 */
public class idcard extends scan {
}
