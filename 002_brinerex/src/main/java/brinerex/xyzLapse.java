/*
 * Fits monthly linear relations between station means of three daily variables (labelled TMAX,
 * TMIN and PRCP in the output) and station x, y and elevation, and writes the chosen slopes and
 * standardization constants to text and CSV files in data_dir. lapse reads per-station use flags
 * and coordinates, sums daily basin rows between two dates into monthly and annual totals,
 * standardizes coordinates and qualifying monthly means, then fits seven predictor combinations
 * per variable and month. Every fit passes through shared fields: lapse fills DATIN, NPTS and
 * NINDEP, and REGRSS reads them and leaves its results in COEF and OUTPUT, so each result must be
 * copied out before the next call. REGRSS uses STAND, RCOEF and SLE to solve the regression in
 * correlation form. OMSparams runs last and reads the fields lapse leaves behind: raw coordinate
 * copies, monthly means, transform constants and chosen slopes.
 */
package brinerex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Working arrays are fields or locals sized for at most 300 stations; lapse sets the fields before
 * REGRSS and OMSparams read them, and a new lapse call reallocates each array it uses.
 */
public class xyzLapse {

    /**
     * Regression input, one row per station kept for the current fit: column 0 holds the monthly
     * mean and columns 1 to NINDEP the predictors. Rows at or beyond NPTS keep values from earlier
     * fits and are not read by REGRSS.
     */
    double[][] DATIN;
    int NUM;
    /**
     * Number of DATIN rows and of predictors that REGRSS reads; lapse sets both right before each
     * call.
     */
    int NPTS;
    int NINDEP;
    /**
     * Set by REGRSS: OUTPUT[0] is R2 and OUTPUT[1] the adjusted R2; COEF[0] is the intercept,
     * COEF[1] to COEF[NINDEP] the slopes in DATIN column order, and the remaining entries are 0.
     */
    double[] OUTPUT;
    double[] COEF;
    /**
     * Holds the model number 1 to 7 during the fits and ends at 7, which the best-model loop then
     * uses as its upper bound.
     */
    int inum;
    int nsta;
    /**
     * x, y and z are overwritten with standardized coordinates once the raw ones have been written
     * out; xsv, ysv and zsv keep the raw values that OMSparams writes.
     */
    double[] x, y, z, xsv, ysv, zsv;
    /**
     * Indexed [variable][station][month] with variable 0, 1, 2 matching the TMAX, TMIN, PRCP
     * labels; -99.9 marks a month with no valid day, and qualifying entries are later replaced by
     * standardized values.
     */
    double[][][] mth_mean;
    /**
     * Mean and sample SD of the raw station coordinates; both output files write the negated mean
     * as the add term and the SD as the divisor.
     */
    double xAVE, xSDEV, yAVE, ySDEV, zAVE, zSDEV;
    /**
     * Mean and sample SD of each variable over every station-month with at most 20 percent missing
     * days.
     */
    double[] datAVE, datSDEV;
    /**
     * Slopes of the chosen model per [variable][month] for x, y and z; a term the chosen model
     * does not contain stays 0, since the slope arrays start at 0 and only models with that term
     * write to it.
     */
    double[][] s1, s2, s3;

    /**
     * Needs 2 <= metStaNum <= 300: arrays hold 300 stations and MOMENT throws below 2. nbeg and
     * nend are inclusive yyyymmdd bounds. Output files go into data_dir.
     */
    public void lapse(File basinData, File data_dir, String abbrev,
            int metStaNum, int nbeg, int nend) {

        // Per [variable][station][month]: num counts valid days, itot every day read, imiss
        // missing days, and data sums the valid values.
        int[][][] num = new int[3][300][12];
        int[][][] itot = new int[3][300][12];
        int[][][] imiss = new int[3][300][12];
        // Use flag per [variable][station]; any nonzero flag admits the station to the fits, while
        // only a flag of exactly 1 puts its rows in the mth_means file.
        int[][] nuse = new int[3][300];
        double[][][] data = new double[3][300][12];
        this.mth_mean = new double[3][300][12];
        // Percent of missing days per variable, station and month; 20 percent is the cut-off for
        // the pooled statistics and the fits.
        double[][][] pmiss = new double[3][300][12];
        // Indexed [model-1][variable][month]; the fits write only the first seven of the 300
        // slots.
        double[][][] slope1 = new double[300][3][12];
        double[][][] slope2 = new double[300][3][12];
        double[][][] slope3 = new double[300][3][12];
        double[][][] adjr2 = new double[300][3][12];
        // Annual sums and valid-day counts per variable and station; xdat holds one day's parsed
        // values per variable and station.
        double[][] adata = new double[3][300];
        double[][] anum = new double[3][300];
        double[][] ann_mean = new double[3][300];
        double[][] xdat = new double[3][300];
        this.DATIN = new double[300][4];
        this.s1 = new double[3][12];
        this.s2 = new double[3][12];
        this.s3 = new double[3][12];
        // Scratch input for MOMENT, sized for 300 stations times 12 months, the largest count the
        // pooled monthly loop can collect.
        double[] sample = new double[300 * 12];
        double[] xx = new double[300];
        double[] yy = new double[300];
        double[] zz = new double[300];
        // MOMENT writes the mean to MOM[0] and the sample SD to MOM[1].
        double[] MOM = new double[2];
        double[] min = new double[3];
        this.x = new double[300];
        this.y = new double[300];
        this.z = new double[300];
        this.xsv = new double[300];
        this.ysv = new double[300];
        this.zsv = new double[300];
        this.datAVE = new double[3];
        this.datSDEV = new double[3];
        this.COEF = new double[4];
        this.OUTPUT = new double[2];
        String[] st;
        String[] std;
        this.nsta = metStaNum;

        try {

            // Its first line is a header; each of the next nsta lines gives a station whose
            // whitespace fields 1 to 3 are the use flags for variables 0 to 2. With fewer lines
            // readLine returns null and trim throws a NullPointerException.
            File nuselapse = new File(data_dir, "nuse_LAPSE-RATES." + abbrev + ".txt");
            FileReader frn = new FileReader(nuselapse);
            BufferedReader brn = new BufferedReader(frn);
            String dum = brn.readLine();
            String s;
            for(int i = 0; i < nsta; i++) {
                s = brn.readLine();
                st = s.trim().split("\\s+");
                nuse[0][i] = Integer.parseInt(st[1]);
                nuse[1][i] = Integer.parseInt(st[2]);
                nuse[2][i] = Integer.parseInt(st[3]);
            }
            brn.close();
            // Station list CSV with a header line, then fields 1, 3 and 5 per station as x, y and
            // elevation. Station n here, in the nuse file and in the data columns is matched by
            // position only, so all three must list stations in the same order.
            File pormstr = new File(data_dir, "master.list_" + abbrev + ".csv");
            FileReader fr = new FileReader(pormstr);
            BufferedReader br = new BufferedReader(fr);
            dum = br.readLine();
            for (int n = 0; n < nsta; n++) {
                s = br.readLine();
                st = s.split(",");
                x[n] = Double.parseDouble(st[1]);
                xsv[n] = x[n];
                y[n] = Double.parseDouble(st[3]);
                ysv[n] = y[n];
                z[n] = Double.parseDouble(st[5]);
                zsv[n] = z[n];
            }
            // Each coordinate is copied into the shared sample buffer before MOMENT; MOMENT throws
            // when nsta is below 2.
            for (int i = 0; i < nsta; i++) {
                sample[i] = x[i];
            }
            MOMENT(sample, nsta, MOM);
            xAVE = MOM[0];
            xSDEV = MOM[1];
            for (int i = 0; i < nsta; i++) {
                sample[i] = y[i];
            }
            MOMENT(sample, nsta, MOM);
            yAVE = MOM[0];
            ySDEV = MOM[1];
            for (int i = 0; i < nsta; i++) {
                sample[i] = z[i];
            }
            MOMENT(sample, nsta, MOM);
            zAVE = MOM[0];
            zSDEV = MOM[1];
            // Standardized coordinates are kept aside until x, y and z are overwritten below. If
            // every station shares one coordinate, its SD is 0 and the result is NaN.
            for (int i = 0; i < nsta; i++) {
                xx[i] = (x[i] - xAVE) / xSDEV;
                yy[i] = (y[i] - yAVE) / ySDEV;
                zz[i] = (z[i] - zAVE) / zSDEV;
            }
            min[0] = 999999.0;
            min[1] = 999999.0;
            // The 14 lines after the station rows are read and dropped before the file is closed.
            for (int i = 0; i < 14; i++) {
                dum = br.readLine();
            }
            br.close();
            // Offsets of the second and third blocks of station columns in each data row; with
            // nsta=3, fields 2 to 4 are block 0, 5 to 7 block 1 and 8 to 10 block 2.
            int oneMet = 2 + metStaNum;
            int twoMet = 2 + 2 * metStaNum;
            FileReader frd = new FileReader(basinData);
            BufferedReader brd = new BufferedReader(frd);
            // Skips the header up to and including the first line that starts with type; the daily
            // rows follow it.
            while (brd.ready()) {
                String line = brd.readLine();
                if(line.startsWith("type")) {break;}
            }
            int ndate;
            // Field 1 holds year, month and day split by whitespace; 1995 7 4 gives 1995*10000 +
            // 7*100 + 4 = 19950704, so integer order matches calendar order. Rows before nbeg are
            // skipped and the first row after nend stops reading, so rows must be in ascending
            // date order for the whole range to be read.
            while ((s = brd.readLine()) != null) {
                st = s.split(",");
                std = st[1].split("\\s+");
                int iy = Integer.parseInt(std[0]);
                int im = Integer.parseInt(std[1]);
                int id = Integer.parseInt(std[2]);
                ndate = iy * 10000 + im * 100 + id;
                if (ndate < nbeg) {
                    continue;
                }
                if (ndate > nend) {
                    break;
                }

                // Block 0 becomes variable 0, block 1 variable 1 and block 2 variable 2, the order
                // behind the TMAX, TMIN and PRCP labels written later.
                for (int j = 0; j < nsta; j++) {
                    xdat[0][j] = Double.parseDouble(st[j + 2]);
                    xdat[1][j] = Double.parseDouble(st[j + oneMet]);
                    xdat[2][j] = Double.parseDouble(st[j + twoMet]);
                }
                // Month index 0 to 11 from the row's month field; it addresses every monthly
                // array.
                int mth = im - 1;
                for (int j = 0; j < nsta; j++) {
                    for (int i = 0; i < 2; i++) {
                        if (xdat[i][j] > -55.0) {
                            if (min[i] > xdat[i][j]) {
                                min[i] = xdat[i][j];
                            }
                        }
                    }
                    // Temperatures below -55 and precipitation below 0 count as missing. Every row
                    // adds to itot whether valid or not, so pmiss later equals imiss/itot; only
                    // valid values add to the monthly and annual sums.
                    if (xdat[0][j] < -55.0) {
                        imiss[0][j][mth] = imiss[0][j][mth] + 1;
                    }
                    itot[0][j][mth] = itot[0][j][mth] + 1;
                    if (xdat[0][j] >= -55.0) {
                        data[0][j][mth] = data[0][j][mth] + xdat[0][j];
                        num[0][j][mth] = num[0][j][mth] + 1;
                        adata[0][j] = adata[0][j] + xdat[0][j];
                        anum[0][j] = anum[0][j] + 1;
                    }
                    if (xdat[1][j] < -55.0) {
                        imiss[1][j][mth] = imiss[1][j][mth] + 1;
                    }
                    itot[1][j][mth] = itot[1][j][mth] + 1;
                    if (xdat[1][j] >= -55.0) {
                        data[1][j][mth] = data[1][j][mth] + xdat[1][j];
                        num[1][j][mth] = num[1][j][mth] + 1;
                        adata[1][j] = adata[1][j] + xdat[1][j];
                        anum[1][j] = anum[1][j] + 1;
                    }
                    if (xdat[2][j] < 0.0) {
                        imiss[2][j][mth] = imiss[2][j][mth] + 1;
                    }
                    itot[2][j][mth] = itot[2][j][mth] + 1;
                    if (xdat[2][j] >= 0.0) {
                        data[2][j][mth] = data[2][j][mth] + xdat[2][j];
                        num[2][j][mth] = num[2][j][mth] + 1;
                        adata[2][j] = adata[2][j] + xdat[2][j];
                        anum[2][j] = anum[2][j] + 1;
                    }
                }
            }
            brd.close();

            // Both files open here; ann_means is filled and closed first, while mth_means stays
            // open until the per-month loop below.
            File mthmeans = new File(data_dir, "mth_means." + abbrev + ".txt");
            FileWriter fwm = new FileWriter(mthmeans);
            BufferedWriter bwm = new BufferedWriter(fwm);

            File annmeans = new File(data_dir, "ann_means." + abbrev + ".txt");
            FileWriter fwa = new FileWriter(annmeans);
            BufferedWriter bwa = new BufferedWriter(fwa);

            for (int j = 0; j < nsta; j++) {
                for (int m = 0; m < 12; m++) {
                    for (int k = 0; k < 3; k++) {
                        // Example: 31 days with 5 missing gives 5/31*100 = 16.13 percent. A month
                        // with no rows at all is set to 100 percent and reported on the console.
                        if (itot[k][j][m] == 0) {
                            pmiss[k][j][m] = 100.0;
                            System.out.println("k j m " + k + " " + j + " " + m + " all missing");
                        } else {
                            pmiss[k][j][m] = (double) imiss[k][j][m] / itot[k][j][m] * 100.0;
                        }
                        // -99.9 marks a month without a valid day; the later filters exclude it
                        // through their -88 and -90 cut-offs.
                        if (num[k][j][m] > 0) {
                            mth_mean[k][j][m] = data[k][j][m] / num[k][j][m];
                        } else {
                            mth_mean[k][j][m] = -99.9;
                        }
                    }
                }
            }
            for (int j = 0; j < nsta; j++) {
                for (int k = 0; k < 3; k++) {
                    // Each line: variable, station, raw x, y, z, annual mean, use flag and
                    // valid-day count; a variable with no valid day at a station writes no line.
                    if (anum[k][j] > 0) {
                        ann_mean[k][j] = adata[k][j] / anum[k][j];
                    } else {
                        ann_mean[k][j] = -99.9;
                    }
                    if (ann_mean[k][j] != -99.9) {
                        StringBuffer sba = new StringBuffer();
                        sba.append(String.format("%4d, %4d, %10.0f, %10.0f, %8.0f,", k, j, x[j], y[j], z[j]));
                        sba.append(String.format("%14.6f,", ann_mean[k][j]));
                        sba.append(String.format("%8d,", nuse[k][j]));
                        sba.append(String.format("%10.1f,", anum[k][j]));
                        bwa.write(sba.toString());
                        bwa.newLine();
                    }
                }
            }
            bwa.flush();
            bwa.close();

            min[2] = 0.01;
            // Pools every station-month with pmiss at most 20, whatever its use flag. Such a month
            // had rows and fewer than all of them missing, so it has a valid day and no -99.9
            // enters the pool. Fewer than two qualifying months make MOMENT throw.
            for (int k = 0; k < 3; k++) {
                int i = 0;
                for (int j = 0; j < nsta; j++) {
                    for (int m = 0; m < 12; m++) {
                        if (pmiss[k][j][m] <= 20.0) {
                            i = i + 1;
                            sample[i - 1] = mth_mean[k][j][m];
                        }
                    }
                }
                MOMENT(sample, i, MOM);
                datAVE[k] = MOM[0];
                datSDEV[k] = MOM[1];
            }

            double xm;
            // Writes one row per month and station whose mean is valid, whose flag is exactly 1
            // and whose pmiss is at most 20: variable, station, month index 0 to 11, raw
            // coordinates, mean and flag.
            for (int k = 0; k < 3; k++) {
                int nn = 0;
                this.inum = 0;
                for (int m = 0; m < 12; m++) {
                    this.inum = this.inum + 1;
                    for (int j = 0; j < nsta; j++) {
                        if (mth_mean[k][j][m] < -88.0) {
                            xm = -1000.0;
                        } else {
                            xm = mth_mean[k][j][m];
                            if (nuse[k][j] == 1) {
                                if (pmiss[k][j][m] <= 20.0) {
                                    StringBuffer sbm = new StringBuffer();
                                    sbm.append(String.format("%4d, %4d, %4d, %12.1f, %12.1f, %8.0f,", k, j, m, x[j], y[j], z[j]));
                                    sbm.append(String.format("%12.6f,", xm));
                                    sbm.append(String.format("%8d,", nuse[k][j]));
                                    bwm.write(sbm.toString());
                                    bwm.newLine();
                                } else {
                                    xm = -1000.0;
                                }
                            } else {
                                xm = -1000.0;
                            }
                            nn = nn + 1;
                        }
                    }
                }
            }
            bwm.flush();
            bwm.close();

            int iflg = 0;
            // Each line reads (v + add) / div with add the negated mean, so a raw value is mean +
            // div * standardized value. Example: mean 500 and SD 100 give (z + -500.0000) /
            // 100.0000, which turns 700 into 2.
            File varinfo = new File(data_dir, "var.transform.info." + abbrev + ".txt");
            FileWriter fwv = new FileWriter(varinfo);
            BufferedWriter bwv = new BufferedWriter(fwv);
            StringBuffer sbv1 = new StringBuffer();
            double xat = (xAVE * -1.0);
            sbv1.append(String.format("(   x + %12.3f ) / %12.4f   (in albers)", xat, xSDEV));
            bwv.write(sbv1.toString());
            bwv.newLine();
            StringBuffer sbv2 = new StringBuffer();
            xat = (yAVE * -1.0);
            sbv2.append(String.format("(   y + %12.3f ) / %12.4f   (in albers)", xat, ySDEV));
            bwv.write(sbv2.toString());
            bwv.newLine();
            StringBuffer sbv3 = new StringBuffer();
            xat = (zAVE * -1.0);
            sbv3.append(String.format("(   z + %12.4f ) / %12.4f   (in meters)", xat, zSDEV));
            bwv.write(sbv3.toString());
            bwv.newLine();
            StringBuffer sbv4 = new StringBuffer();
            xat = (datAVE[0] * -1.0);
            sbv4.append(String.format("(tmax + %12.4f ) / %12.4f   (in oF)", xat, datSDEV[0]));
            bwv.write(sbv4.toString());
            bwv.newLine();
            StringBuffer sbv5 = new StringBuffer();
            xat = (datAVE[1] * -1.0);
            sbv5.append(String.format("(tmin + %12.4f ) / %12.4f   (in oF)", xat, datSDEV[1]));
            bwv.write(sbv5.toString());
            bwv.newLine();
            StringBuffer sbv6 = new StringBuffer();
            xat = (datAVE[2] * -1.0);
            sbv6.append(String.format("( ppt + %12.4f ) / %12.4f   (in oF)", xat, datSDEV[2]));
            bwv.write(sbv6.toString());
            bwv.newLine();

            bwv.flush();
            bwv.close();

            // From here x, y and z and the qualifying monthly means are in SD units, and the fits
            // and OMSparams see these values. Means at or below -88, months with pmiss of 20 or
            // more, and stations whose flag is 0 keep their values.
            for (int i = 0; i < nsta; i++) {
                x[i] = xx[i];
                y[i] = yy[i];
                z[i] = zz[i];
                for (int k = 0; k < 3; k++) {
                    for (int m = 0; m < 12; m++) {
                        if(nuse[k][i] != 0) {
                            if (mth_mean[k][i][m] <= -88.0 || pmiss[k][i][m] >= 20.0) {
                                continue;
                            }
                            mth_mean[k][i][m] = (mth_mean[k][i][m] - datAVE[k]) / datSDEV[k];
                        }
                    }
                }
            }

            // -99.9 marks a model that was not fitted; the selection loop never picks one, because
            // its difference from the starting best of -99.9 is 0, not below -0.02.
            for (int i = 0; i < 300; i++) {
                for (int k = 0; k < 3; k++) {
                    for (int j = 0; j < 12; j++) {
                        adjr2[i][k][j] = -99.9;
                    }
               }
            }

            // Seven models per variable and month, stored at index inum-1: 1 x, 2 y, 3 z, 4 x+y, 5
            // x+z, 6 y+z, 7 x+y+z. slope1, slope2 and slope3 always hold the x, y and z
            // coefficients. A model is fitted only when NDATA exceeds NINDEP+1, which leaves at
            // least one residual degree of freedom. Slopes are in standardized units on both sides
            // because of the standardizing step above.
            int NDATA;
            //x, y, z elev models.
            for (int k = 0; k < 3; k++) {
                // Each block gathers, in station order, the stations with a nonzero flag, a valid
                // mean and pmiss below 20 into DATIN, then sets NPTS and NINDEP and calls REGRSS.
                // COEF and OUTPUT are copied out at once because the next call overwrites them.
                for (int m = 0; m < 12; m++) {
                    inum = 1;
                    NDATA = 0;
                    for (int j = 0; j < nsta; j++) {
                        if(nuse[k][j] != 0) {
                            if (mth_mean[k][j][m] <= -88.0 || pmiss[k][j][m] >= 20.0) {
                                continue;
                            }
                            NDATA = NDATA + 1;
                            DATIN[NDATA - 1][1] = x[j];
                            DATIN[NDATA - 1][0] = mth_mean[k][j][m];
                        }
                    }
                    NPTS = NDATA;
                    NINDEP = 1;
                    if (NDATA > 2) {
                        REGRSS();
                        slope1[inum - 1][k][m] = COEF[1];
                        adjr2[inum - 1][k][m] = OUTPUT[1];
                    }
                    inum = 2;
                    NDATA = 0;
                    for (int j = 0; j < nsta; j++) {
                        if(nuse[k][j] != 0) {
                            // Model 1 drops means at or below -88 and models 2 to 7 those at or
                            // below -90; the -99.9 marker falls below both cut-offs.
                            if (mth_mean[k][j][m] <= -90.0 || pmiss[k][j][m] >= 20.0) {
                                continue;
                            }
                            NDATA = NDATA + 1;
                            DATIN[NDATA - 1][1] = y[j];
                            DATIN[NDATA - 1][0] = mth_mean[k][j][m];
                        }
                    }
                    NPTS = NDATA;
                    NINDEP = 1;
                    if (NDATA > 2) {
                        REGRSS();
                        slope2[inum - 1][k][m] = COEF[1];
                        adjr2[inum - 1][k][m] = OUTPUT[1];
                    }
                    inum = 3;
                    NDATA = 0;
                    for (int j = 0; j < nsta; j++) {
                        if(nuse[k][j] != 0) {
                            if (mth_mean[k][j][m] <= -90.0 || pmiss[k][j][m] >= 20.0) {
                                continue;
                            }
                            NDATA = NDATA + 1;
                            DATIN[NDATA - 1][1] = z[j];
                            DATIN[NDATA - 1][0] = mth_mean[k][j][m];
                        }
                    }
                    NPTS = NDATA;
                    NINDEP = 1;
                    if (NDATA > 2) {
                        REGRSS();
                        slope3[inum - 1][k][m] = COEF[1];
                        adjr2[inum - 1][k][m] = OUTPUT[1];
                    }

                    // Two-predictor blocks fill DATIN columns 1 and 2, and COEF[1] and COEF[2]
                    // follow that column order, so each goes to the slope array of the coordinate
                    // placed in that column.
                    NDATA = 0;
                    inum = 4;
                    for (int j = 0; j < nsta; j++) {
                        if(nuse[k][j] != 0) {
                            if (mth_mean[k][j][m] <= -90.0 || pmiss[k][j][m] >= 20.0) {
                                continue;
                            }
                            NDATA = NDATA + 1;
                            DATIN[NDATA - 1][1] = x[j];
                            DATIN[NDATA - 1][2] = y[j];
                            DATIN[NDATA - 1][0] = mth_mean[k][j][m];
                        }
                    }
                    NPTS = NDATA;
                    NINDEP = 2;
                    if (NDATA > 3) {
                        REGRSS();
                        slope1[inum - 1][k][m] = COEF[1];
                        slope2[inum - 1][k][m] = COEF[2];
                        adjr2[inum - 1][k][m] = OUTPUT[1];
                    }
                    NDATA = 0;
                    inum = 5;
                    for (int j = 0; j < nsta; j++) {
                        if(nuse[k][j] != 0) {
                            if (mth_mean[k][j][m] <= -90.0 || pmiss[k][j][m] >= 20.0) {
                                continue;
                            }
                            NDATA = NDATA + 1;
                            DATIN[NDATA - 1][1] = x[j];
                            DATIN[NDATA - 1][2] = z[j];
                            DATIN[NDATA - 1][0] = mth_mean[k][j][m];
                        }
                    }
                    NPTS = NDATA;
                    NINDEP = 2;
                    if (NDATA > 3) {
                        REGRSS();
                        slope1[inum - 1][k][m] = COEF[1];
                        slope3[inum - 1][k][m] = COEF[2];
                        adjr2[inum - 1][k][m] = OUTPUT[1];
                    }
                    NDATA = 0;
                    inum = 6;
                    for (int j = 0; j < nsta; j++) {
                        if(nuse[k][j] != 0) {
                            if (mth_mean[k][j][m] <= -90.0 || pmiss[k][j][m] >= 20.0) {
                                continue;
                            }
                            NDATA = NDATA + 1;
                            DATIN[NDATA - 1][1] = y[j];
                            DATIN[NDATA - 1][2] = z[j];
                            DATIN[NDATA - 1][0] = mth_mean[k][j][m];
                        }
                    }
                    NPTS = NDATA;
                    NINDEP = 2;
                    if (NDATA > 3) {
                        REGRSS();
                        slope2[inum - 1][k][m] = COEF[1];
                        slope3[inum - 1][k][m] = COEF[2];
                        adjr2[inum - 1][k][m] = OUTPUT[1];
                    }
                    NDATA = 0;
                    inum = 7;
                    for (int j = 0; j < nsta; j++) {
                        if(nuse[k][j] != 0) {
                            if (mth_mean[k][j][m] <= -90.0 || pmiss[k][j][m] >= 20.0) {
                                continue;
                            }
                            NDATA++;
                            DATIN[NDATA - 1][1] = x[j];
                            DATIN[NDATA - 1][2] = y[j];
                            DATIN[NDATA - 1][3] = z[j];
                            DATIN[NDATA - 1][0] = mth_mean[k][j][m];
                        }
                    }
                    NPTS = NDATA;
                    NINDEP = 3;
                    if (NDATA > 4) {
                        REGRSS();
                        slope1[inum - 1][k][m] = COEF[1];
                        slope2[inum - 1][k][m] = COEF[2];
                        slope3[inum - 1][k][m] = COEF[3];
                        adjr2[inum - 1][k][m] = OUTPUT[1];
                    }
                }
            }

            // pick the model whose adjusted R2 beats the best so far by more than 0.02
            File bestlapse = new File(data_dir, "BEST-lapse_rates." + abbrev + ".txt");
            FileWriter fwb = new FileWriter(bestlapse);
            BufferedWriter bwb = new BufferedWriter(fwb);
            StringBuffer sbb = new StringBuffer();
            sbb.append(" VAR   MTH       AdjR2       X-SLOPE      Y-SLOPE      Z-SLOPE   " + abbrev);
            bwb.write(sbb.toString());
            bwb.newLine();

            // The choice starts from model 1's slopes and a best of -99.9, and a model replaces it
            // only when its adjusted R2 beats the current best by more than 0.02. Example: 0.50,
            // 0.51, 0.60 for models 1 to 3 pick model 1, keep it against 0.51 (gain 0.01), then
            // pick model 3. If no model was fitted, the row shows -99.9 and model 1's slots, which
            // are 0.
            for (int k = 0; k < 3; k++) {
                for (int m = 0; m < 12; m++) {
                    s1[k][m] = slope1[0][k][m];
                    s2[k][m] = slope2[0][k][m];
                    s3[k][m] = slope3[0][k][m];
                    double diff, xmax = -99.9;
                    // this.inum is 7 here, so i covers model slots 0 to 6.
                    for (int i = 0; i < this.inum; i++) {
                        diff = xmax - adjr2[i][k][m];
                        if (diff < -0.02) {
                            xmax = adjr2[i][k][m];
                            s1[k][m] = slope1[i][k][m];
                            s2[k][m] = slope2[i][k][m];
                            s3[k][m] = slope3[i][k][m];
                        }
                    }
                    String var = "";
                    if (k == 0) {
                        var = "TMAX";
                    }
                    if (k == 1) {
                        var = "TMIN";
                    }
                    if (k == 2) {
                        var = "PRCP";
                    }
                    // Row layout: variable label, month 1 to 12, chosen adjusted R2 and the x, y
                    // and z slopes.
                    StringBuffer sbv = new StringBuffer();
                    sbv.append(String.format(" %4s %3d   %12.6f %12.6f %12.6f %12.6f ", var, m + 1, xmax, s1[k][m], s2[k][m], s3[k][m]));
                    bwb.write(sbv.toString());
                    bwb.newLine();
                }
            }
            bwb.flush();
            bwb.close();

            // Runs after every field is final: it writes the raw coordinate copies, the monthly
            // means as left above, the transform constants and the chosen slopes.
            OMSparams(iflg, nsta, nuse, data_dir, abbrev);

        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException ioe) {
            System.err.println("Oops- an IOException happened.");
            ioe.printStackTrace();
            System.exit(3);
        }
        return;
    }

    /**
     * Least-squares fit of DATIN column 0 on columns 1 to NINDEP over the first NPTS rows. It
     * solves the correlation-form equations R*beta = r through RCOEF and SLE, rescales beta to
     * raw-unit slopes with sample SDs, derives the intercept from the means, then computes R2 from
     * the fitted values and the adjusted R2. With NPTS equal to NINDEP+1 the adjusted-R2 factor
     * divides by zero.
     */
    private void REGRSS() {
        double[][] D1 = new double[300][3];
        double AN, AC;
        double[] B = new double[300];
        double[] C = new double[300];
        double[] XX = new double[300];
        double[][] X = new double[300][4];
        double[][] XM = new double[300][4];
        double[][] A = new double[300][4];
        double AMSD, AMSR, DF1, DF2, F, R2, SD1, SSD, SST, SSR, SY, SYC, SYY, SYYC;
        int I, II, J, N, NVAL, NVAR, M, ND, MD, MM, NDF1, NDF2, AA, AB;

        // NVAR counts the dependent column as well, so X uses NINDEP+1 columns.
        NVAR = NINDEP + 1;
        NVAL = 0;
        for (I = 0; I < NPTS; I++) {
            NVAL = NVAL + 1;
            for (J = 0; J < NVAR; J++) {
                X[I][J] = DATIN[I][J];
            }
        }

        N = NVAL;
        M = NVAR;
        ND = NVAL;
        MD = NVAR;
        MM = NVAR;
        // XM is a standardized copy used only for the correlations; X stays raw because the
        // slopes, intercept and fitted values need raw units.
        for (I = 0; I < N; I++) {
            for (J = 0; J < M; J++) {
                XM[I][J] = X[I][J];
            }
        }
        STAND(XM, N, M, ND, MD);
        RCOEF(XM, N, M, ND, MD, A, MM);
        // Move the correlations with the dependent variable (column 0) into C
        // and shift the predictor correlations up and left by one.
        for (I = 1; I < M; I++) {
            // Example with two predictors: C becomes {r(y,x1), r(y,x2)} and the 2-by-2 predictor
            // correlations move to the top-left, the system SLE turns into standardized
            // coefficients held in C.
            C[I - 1] = A[I][0];
            for (J = 1; J < M; J++) {
                A[I - 1][J - 1] = A[I][J];
            }
        }

        //       SET UP AND SOLVE THE SIMULTANEOUS LINEAR EQUATIONS.
        SLE(A, C, M - 1, MM, 0.00000001);
        // Rows 0 and 1 of A are reused for each column's sum and sum of squares; C already holds
        // the solution, so the correlation matrix is no longer needed.
        for (I = 0; I < M; I++) {
            A[0][I] = 0.0;
            A[1][I] = 0.0;
            for (J = 0; J < N; J++) {
                A[0][I] = A[0][I] + X[J][I];
                A[1][I] = A[1][I] + X[J][I] * X[J][I];
            }
        }

        AA = N;
        AB = N - 1;
        // AC is the sample SD of the dependent column; each slope is its standardized coefficient
        // times SD(y)/SD(x_i), and the intercept is mean(y) minus each slope times mean(x_i).
        // Example: coefficient 0.8, SD(y) 5 and SD(x) 2 give slope 2.0; with mean y 10 and mean x
        // 3 the intercept is 10 - 2.0*3 = 4.
        AC = Math.sqrt((A[1][0] - A[0][0] * A[0][0] / AA) / AB);
        B[0] = A[0][0] / AA;

        for (I = 1; I < M; I++) {
            B[I] = C[I - 1] * AC / Math.sqrt((A[1][I] - A[0][I] * A[0][I] / AA) / AB);
            B[0] = B[0] - B[I] * A[0][I] / AA;
        }

        // D1 holds per row the observed value, the fitted value and the residual.
        for (I = 0; I < N; I++) {
            D1[I][0] = X[I][0];
            D1[I][1] = B[0];
            for (J = 1; J < M; J++) {
                D1[I][1] = D1[I][1] + B[J] * X[I][J];
            }
            D1[I][2] = D1[I][0] - D1[I][1];
        }

        SY = 0.0;
        SYY = 0.0;
        SYC = 0.0;
        SYYC = 0.0;
        for (I = 0; I < N; I++) {
            SY = SY + D1[I][0];
            SYY = SYY + D1[I][0] * D1[I][0];
            SYC = SYC + D1[I][1];
            SYYC = SYYC + D1[I][1] * D1[I][1];
        }

        // SST is the sum of squares of y about its mean and SSR that of the fitted values about
        // theirs, so R2 = SSR/SST. Adjusted R2 = 1 - (n-1)/(n-p-1)*(1-R2); with 10 rows, one
        // predictor and R2 0.8 it is 1 - 9/8*0.2 = 0.775.
        SST = SYY - SY * SY / N;
        SSR = SYYC - SYC * SYC / N;
        SSD = SST - SSR;

        NDF1 = M - 1;
        AMSR = SSR / NDF1;
        NDF2 = N - M;
        AMSD = SSD / NDF2;
        R2 = SSR / SST;
        SD1 = Math.sqrt(R2);
        AN = (NVAL - 1.0) / (NVAL - NVAR);
        double R2a = 1.0 - AN * (1.0 - R2);

        // Entries past the last predictor are set to 0 so a smaller model keeps no slope left by a
        // larger one.
        COEF[0] = B[0];
        for (int i = 1; i < NVAR; i++) {
            COEF[i] = B[i];
        }
        for (int i = NVAR; i < 4; i++) {
            COEF[i] = 0.0;
        }
        OUTPUT[0] = R2;
        OUTPUT[1] = R2a;
        F = AMSR / AMSD;

        int NDF3 = N - 1;
        DF1 = NDF1;
        DF2 = NDF2;
        XX[0] = 0.0;
        for (II = 0; II < NVAR - 1; II++) {
            XX[II + 1] = C[II];
        }
        return;
    } // end regression

    /**
     * Fills the symmetric M-by-M matrix A with Pearson correlations of the first N rows of X,
     * computing each pair once from raw sums and mirroring it. The diagonal is 1 unless a column
     * is constant, which gives 0/0 and NaN. A correlation does not change under a shift and a
     * positive scaling of a column.
     */
    private void RCOEF(double[][] X, int N, int M, int N1, int M1, double[][] A, int M2) {

        int AN = N;
        for (int I = 0; I < M; I++) {
            for (int J = I; J < M; J++) {
                double SX1 = 0.0;
                double SX2 = 0.0;
                double SX1SX1 = 0.0;
                double SX2SX2 = 0.0;
                double SX1SX2 = 0.0;
                for (int K = 0; K < N; K++) {
                    SX1 = SX1 + X[K][I];
                    SX2 = SX2 + X[K][J];
                    SX1SX1 = SX1SX1 + X[K][I] * X[K][I];
                    SX2SX2 = SX2SX2 + X[K][J] * X[K][J];
                    SX1SX2 = SX1SX2 + X[K][I] * X[K][J];
                }
                // Cross-product sum over the square root of both squared-deviation sums; the N
                // divisors of covariance and variances cancel.
                double R = (SX1SX2 - SX1 * SX2 / AN) / Math.sqrt((SX1SX1 - SX1 * SX1 / AN) * (SX2SX2 - SX2 * SX2 / AN));
                A[I][J] = R;
                A[J][I] = R;
            }
        }
    }

    /**
     * Works in place on the first N rows and M columns of X, which is why REGRSS passes the XM
     * copy and keeps X raw.
     */
    private void STAND(double[][] X, int N, int M, int N1, int M1) {
        //       standardize each column by its mean and standard deviation.
        double SXX = 0.0;
        for (int I = 0; I < M; I++) {
            double SX = 0.0;
            for (int J = 0; J < N; J++) {
                SX = SX + X[J][I];
                SXX = SXX + X[J][I] * X[J][I];
            }
            double XM = SX / N;
            double SD = Math.sqrt((SXX - SX * SX / N) / (N - 1));

            for (int J = 0; J < N; J++) {
                X[J][I] = (X[J][I] - XM) / SD;
            }
        }
    }

    /**
     * Gauss-Jordan elimination without row exchanges on the leading N-by-N block of A: each row is
     * divided by its diagonal and that column is then cleared from every other row, so on success
     * A becomes the identity and B holds the solution. If a diagonal's magnitude is at most ZERO
     * it returns at once, leaving A and B as reduced so far.
     */
    private void SLE(double[][] A, double[] B, int N, int N1, double ZERO) {

        for (int I = 0; I < N; I++) {
            double DIV = A[I][I];
            // divide through by diagonal element
            if (!(Math.abs(DIV) - ZERO <= 0.0)) {
                for (int J = 0; J < N; J++) {
                    A[I][J] = A[I][J] / DIV;
                }
                B[I] = B[I] / DIV;
                //do subtraction  for off diagonal terms
                double RATIO;
                // Example: A = [[1, 0.5], [0.5, 1]], B = [0.8, 0.6]. Step 0 makes row 1 [0, 0.75]
                // with B1 = 0.2; step 1 scales it to B1 = 0.2667 and clears row 0, giving B0 = 0.8
                // - 0.5*0.2667 = 0.6667.
                for (int J = 0; J < N; J++) {
                    if (I - J != 0) {
                        RATIO = A[J][I];
                        for (int K = 0; K < N; K++) {
                            A[J][K] = A[J][K] - RATIO * A[I][K];
                        }
                        B[J] = B[J] - RATIO * B[I];
                    }
                }
            } else {
                return;
            }
        }
        return;
    }

    private double BETAI(double A, double B, double X) {
//     RETURNS THE INCOMPLETE BETA FUNCTION
//     BETA(I)=INT((X**(A-1)*(1-X)**(B-1),X=0,X)/INT((X**(A-1))*(1-X)**(B-1),X=0,1)
        int iFLAG = 0;
        // BT is the prefactor x^a (1-x)^b / B(a,b), built through log-gamma to keep large factors
        // from overflowing. At X equal to 0 or 1 the logs would be infinite, so BT stays 0 and the
        // result is 0 at X=0 and 1 at X=1.
        double BT = 0.0;
        if (X != 0 && X != 1) {
            BT = Math.exp(GAMMLN(A + B) - GAMMLN(A) - GAMMLN(B) + A * Math.log(X) + B * Math.log(1.0 - X));
        } else {
            BT = 0.0;
        }
        double BETAIR;
        // The continued fraction is taken directly only below (A+1)/(A+B+2); above it the symmetry
        // I_x(a,b) = 1 - I_(1-x)(b,a) is used. Example: A=2 and B=3 switch at 3/7, about 0.43.
        if (X < (A + 1.0) / (A + B + 2.0)) {
            BETAIR = BT * BETACF(A, B, X) / A;
        } else {
            BETAIR = 1.0 - (BT * BETACF(B, A, 1.0 - X) / B);
        }
        return BETAIR;
    }

    /**
     * Evaluates the continued fraction by paired even and odd recurrence steps per pass, dividing
     * by BPP each pass to keep the terms bounded, and stops when AZ changes by at most EPS
     * relative to its value or after ITMAX passes.
     */
    private double BETACF(double A, double B, double X) {
        //     USED BY BETAI: EVALUATES CONTINUED FRACTION FOR INCOMPLETE BETA FUNCTION

        int ITMAX = 1000000;
        double EPS = 0.00000030;
        double AM = 1.0;
        double BM = 1.0;
        double AZ = 1.0;
        double QAB = A + B;
        double QAP = A + 1.0;
        double QAM = A - 1.0;
        double BZ = 1.0 - QAB * X / QAP;
        double EM, TEM, D, BP, BPP, AOLD, APP, AP, BETACFR = 0.0;

        for (int M = 0; M < ITMAX; M++) {
            EM = M;
            TEM = EM + EM;
            // At M=0, EM is 0, so this even-step D is 0 and the first pass applies only the odd
            // step.
            D = EM * (B - M) * X / ((QAM + TEM) * (A + TEM));
            AP = AZ + D * AM;
            BP = BZ + D * BM;
            D = -(A + EM) * (QAB + EM) * X / ((A + TEM) * (QAP + TEM));
            APP = AP + D * AZ;
            BPP = BP + D * BZ;
            AOLD = AZ;
            AM = AP / BPP;
            BM = BP / BPP;
            AZ = APP / BPP;
            BZ = 1.0;
            if (Math.abs(AZ - AOLD) <= EPS * Math.abs(AZ)) {
                break;
            }
        }

        BETACFR = AZ;
        return BETACFR;
    }

    /**
     * Returns ln Gamma(XX) from a fixed six-term series in closed form, with no loop beyond the
     * six terms.
     */
    private double GAMMLN(double XX) {

        // RETURNS THE NATURAL LOG OF THE GAMMA FUNCTION OF XX
        double ONE, TMP, HALF, FPF, GAMMLNR, X = 0.0, SER = 0.0, STP;
        double[] COF = new double[6];
        COF[0] = 76.18009173;
        COF[1] = -86.50532033;
        COF[2] = 24.01409822;
        COF[3] = -1.231739516;
        COF[4] = 0.00120858003;
        COF[5] = -0.0000053638200;
        STP = 2.50662827465;
        HALF = 0.5;
        ONE = 1.0;
        FPF = 5.5;
        // X starts at XX-1 and is raised before each division, so the terms are COF[J]/(XX+J) for
        // J 0 to 5; TMP becomes (XX-0.5)*ln(XX+4.5) - (XX+4.5).
        X = XX - ONE;
        TMP = X + FPF;
        TMP = (X + HALF) * Math.log(TMP) - TMP;
        SER = ONE;
        for (int J = 0; J < 6; J++) {
            X = X + ONE;
            SER = SER + COF[J] / X;
        }
        GAMMLNR = TMP + Math.log(STP * SER);

        return GAMMLNR;
    }

    /**
     * Mean and sample SD (N-1 divisor) of DATA[0..N-1] in two passes, the second summing squared
     * deviations from the mean. Example: 2, 4, 6 give mean 4, variance (4+0+4)/2 = 4 and SD 2.
     * Throws for N below 2, where the divisor would be 0.
     */
    private void MOMENT(double[] DATA, int N, double[] MOM) {
        if (N <= 1) {
            throw new RuntimeException("N must be at least 2");
        }
        double S = 0.0;
        double P;

        for (int J = 0; J < N; J++) {
            S = S + DATA[J];
        }

        double AVE = S / N;
        double VAR = 0.0;

        for (int J = 0; J < N; J++) {
            S = DATA[J] - AVE;
            P = S * S;
            VAR = VAR + P;
        }

        VAR = VAR / (N - 1);
        double SDEV = Math.sqrt(VAR);
        MOM[0] = AVE;
        MOM[1] = SDEV;
    }

    private void OMSparams(int iflg, int nsta, int[][] nuse, File data_dir, String abbrev) {

        int[] iparams = new int[29];
        String[] params = new String[29];

        params[0] = "max_lapse";
        params[1] = "min_lapse";
        params[2] = "ppt_lapse";
        params[3] = "psta_x";
        params[4] = "psta_y";
        params[5] = "psta_elev";
        params[6] = "tsta_x";
        params[7] = "tsta_y";
        params[8] = "tsta_elev";
        params[9] = "tsta_month_max";
        params[10] = "tsta_month_min";
        params[11] = "psta_month_ppt";
        params[12] = "tsta_nuse";
        params[13] = "psta_nuse";
        params[14] = "psta_freq_nuse";
        params[15] = "x_add";
        params[16] = "x_div";
        params[17] = "y_add";
        params[18] = "y_div";
        params[19] = "z_add";
        params[20] = "z_div";
        params[21] = "tmax_add";
        params[22] = "tmax_div";
        params[23] = "tmin_add";
        params[24] = "tmin_div";
        params[25] = "ppt_add";
        params[26] = "ppt_div";
        params[27] = "rain_code";
        params[28] = "error";
        try {
            File omspar = new File(data_dir, abbrev + "_xyz_params.csv");
            FileWriter fwp = new FileWriter(omspar);
            BufferedWriter bwp = new BufferedWriter(fwp);

            // Every value but the last is followed by a comma, so with nsta=3 the elevations read
            // { z0, z1, z2 }.
            int nsta_1 = nsta - 1;
            StringBuilder sb1 = new StringBuilder();
            sb1.append(String.format("@P, tsta_elev,         \"{"));
            for (int i = 0; i < nsta; i++) {
                if (i == nsta_1) {
                    sb1.append(String.format(" %7.1f", zsv[i]));
                } else {
                    sb1.append(String.format(" %7.1f,", zsv[i]));
                }
            }
            sb1.append(String.format(" }\""));
            bwp.write(sb1.toString());
            bwp.newLine();
            // This bound line is built once and written again after each list that has one entry
            // per temperature station.
            StringBuilder sbntemp = new StringBuilder();
            sbntemp.append(String.format(" bound, ntemp"));
            bwp.write(sbntemp.toString());
            bwp.newLine();

            StringBuffer sb2 = new StringBuffer();
            sb2.append(String.format("@P, tsta_x,         \"{"));
            for (int i = 0; i < nsta; i++) {
                if (i == nsta_1) {
                    sb2.append(String.format(" %12.1f", xsv[i]));
                } else {
                    sb2.append(String.format(" %12.1f,", xsv[i]));
                }
            }
            sb2.append(String.format(" }\""));
            bwp.write(sb2.toString());
            bwp.newLine();
            bwp.write(sbntemp.toString());
            bwp.newLine();

            StringBuffer sb3 = new StringBuffer();
            sb3.append(String.format("@P, tsta_y,         \"{"));
            for (int i = 0; i < nsta; i++) {
                if (i == nsta_1) {
                    sb3.append(String.format(" %12.1f", ysv[i]));
                } else {
                    sb3.append(String.format(" %12.1f,", ysv[i]));
                }
            }
            sb3.append(String.format(" }\""));
            bwp.write(sb3.toString());
            bwp.newLine();
            bwp.write(sbntemp.toString());
            bwp.newLine();

            StringBuffer sb4 = new StringBuffer();
            sb4.append(String.format("@P, psta_elev,         \"{"));
            for (int i = 0; i < nsta; i++) {
                if (i == nsta_1) {
                    sb4.append(String.format(" %7.1f", zsv[i]));
                } else {
                    sb4.append(String.format(" %7.1f,", zsv[i]));
                }
            }
            sb4.append(String.format(" }\""));
            bwp.write(sb4.toString());
            bwp.newLine();
            StringBuffer sbnrain = new StringBuffer();
            sbnrain.append(String.format(" bound, nrain"));
            bwp.write(sbnrain.toString());
            bwp.newLine();

            StringBuffer sb5 = new StringBuffer();
            sb5.append(String.format("@P, psta_x,         \"{"));
            for (int i = 0; i < nsta; i++) {
                if (i == nsta_1) {
                    sb5.append(String.format(" %12.1f", xsv[i]));
                } else {
                    sb5.append(String.format(" %12.1f,", xsv[i]));
                }
            }
            sb5.append(String.format(" }\""));
            bwp.write(sb5.toString());
            bwp.newLine();
            bwp.write(sbnrain.toString());
            bwp.newLine();

            StringBuffer sb6 = new StringBuffer();
            sb6.append(String.format("@P, psta_y,         \"{"));
            for (int i = 0; i < nsta; i++) {
                if (i == nsta_1) {
                    sb6.append(String.format(" %12.1f", ysv[i]));
                } else {
                    sb6.append(String.format(" %12.1f,", ysv[i]));
                }
            }
            sb6.append(String.format(" }\""));
            bwp.write(sb6.toString());
            bwp.newLine();
            bwp.write(sbnrain.toString());
            bwp.newLine();

            StringBuffer sb7 = new StringBuffer();
            // Twelve fixed entries, one per month, written as given.
            sb7.append(String.format("@P, rain_code,         \"{ 5,5,5,5,5,5,5,5,5,5,5,5 }\""));
            bwp.write(sb7.toString());
            bwp.newLine();
            StringBuffer sbnmonth = new StringBuffer();
            sbnmonth.append(String.format(" bound, nmonths"));
            bwp.write(sbnmonth.toString());
            bwp.newLine();

            // Month-major nested list: one inner group per month with every station's value, e.g.
            // with two stations {{ a1, b1 }, { a2, b2 }, ... }}. Values are mth_mean as lapse left
            // it: standardized where it qualified, raw or -99.9 elsewhere.
            int k = 0;
            StringBuffer sb30 = new StringBuffer();
            sb30.append(String.format("@P, tsta_month_max,         \"{{"));
            for (int m = 0; m < 12; m++) {
                for (int j = 0; j < nsta; j++) {
                    if (j == nsta_1) {
                        sb30.append(String.format(" %10.4f", mth_mean[k][j][m]));
                    } else {
                        sb30.append(String.format(" %10.4f,", mth_mean[k][j][m]));
                    }
                }
                if (m == 11) {
                    sb30.append(String.format(" }}\""));
                } else {
                    sb30.append(String.format(" }, { "));
                }
            }
            bwp.write(sb30.toString());
            bwp.newLine();
            StringBuffer sbntnm = new StringBuffer();
            sbntnm.append(String.format(" bound, \"nmonths, ntemp\""));
            bwp.write(sbntnm.toString());
            bwp.newLine();

            k = 1;
            StringBuffer sb31 = new StringBuffer();
            sb31.append(String.format("@P, tsta_month_min,         \"{{"));
            for (int m = 0; m < 12; m++) {
                for (int j = 0; j < nsta; j++) {
                    if (j == nsta_1) {
                        sb31.append(String.format(" %10.4f", mth_mean[k][j][m]));
                    } else {
                        sb31.append(String.format(" %10.4f,", mth_mean[k][j][m]));
                    }
                }
                if (m == 11) {
                    sb31.append(String.format(" }}\""));
                } else {
                    sb31.append(String.format(" }, { "));
                }
            }
            bwp.write(sb31.toString());
            bwp.newLine();
            bwp.write(sbntnm.toString());
            bwp.newLine();

            k = 2;
            StringBuffer sb32 = new StringBuffer();
            sb32.append(String.format("@P, psta_month_ppt,         \"{{"));
            for (int m = 0; m < 12; m++) {
                for (int j = 0; j < nsta; j++) {
                    if (j == nsta_1) {
                        sb32.append(String.format(" %10.4f", mth_mean[k][j][m]));
                    } else {
                        sb32.append(String.format(" %10.4f,", mth_mean[k][j][m]));
                    }
                }
                if (m == 11) {
                    sb32.append(String.format(" }}\""));
                } else {
                    sb32.append(String.format(" }, { "));
                }
            }
            bwp.write(sb32.toString());
            bwp.newLine();
            StringBuffer sbnrnm = new StringBuffer();
            sbnrnm.append(String.format(" bound, \"nmonths, nrain\""));
            bwp.write(sbnrnm.toString());
            bwp.newLine();

            // The add terms are the negated means and the divisors the SDs, the same constants as
            // in the var.transform.info lines.
            StringBuffer sb8 = new StringBuffer();
            sb8.append(String.format("@P, x_add,         \" %13.4f \"", xAVE * -1.0));
            bwp.write(sb8.toString());
            bwp.newLine();

            StringBuffer sb9 = new StringBuffer();
            sb9.append(String.format("@P, x_div,         \" %12.4f \"", xSDEV));
            bwp.write(sb9.toString());
            bwp.newLine();

            StringBuffer sb10 = new StringBuffer();
            sb10.append(String.format("@P, y_add,         \" %13.4f \"", yAVE * -1.0));
            bwp.write(sb10.toString());
            bwp.newLine();

            StringBuffer sb11 = new StringBuffer();
            sb11.append(String.format("@P, y_div,         \" %12.4f \"", ySDEV));
            bwp.write(sb11.toString());
            bwp.newLine();

            StringBuffer sb12 = new StringBuffer();
            sb12.append(String.format("@P, z_add,         \" %12.4f \"", zAVE * -1.0));
            bwp.write(sb12.toString());
            bwp.newLine();

            StringBuffer sb13 = new StringBuffer();
            sb13.append(String.format("@P, z_div,         \" %12.4f \"", zSDEV));
            bwp.write(sb13.toString());
            bwp.newLine();

            StringBuffer sb14 = new StringBuffer();
            sb14.append(String.format("@P, tmax_add,         \" %12.4f \"", datAVE[0] * -1.0));
            bwp.write(sb14.toString());
            bwp.newLine();

            StringBuffer sb15 = new StringBuffer();
            sb15.append(String.format("@P, tmax_div,         \" %12.4f \"", datSDEV[0]));
            bwp.write(sb15.toString());
            bwp.newLine();

            StringBuffer sb16 = new StringBuffer();
            sb16.append(String.format("@P, tmin_add,         \" %12.4f \"", datAVE[1] * -1.0));
            bwp.write(sb16.toString());
            bwp.newLine();

            StringBuffer sb17 = new StringBuffer();
            sb17.append(String.format("@P, tmin_div,         \" %12.4f \"", datSDEV[1]));
            bwp.write(sb17.toString());
            bwp.newLine();

            StringBuffer sb18 = new StringBuffer();
            sb18.append(String.format("@P, ppt_add,         \" %12.4f \"", datAVE[2] * -1.0));
            bwp.write(sb18.toString());
            bwp.newLine();

            StringBuffer sb19 = new StringBuffer();
            sb19.append(String.format("@P, ppt_div,         \" %12.4f \"", datSDEV[2]));
            bwp.write(sb19.toString());
            bwp.newLine();

            // Each month's inner group holds the chosen x, y and z slopes for that variable.
            k = 0;
            StringBuffer sb40 = new StringBuffer();
            sb40.append(String.format("@P, max_lapse,         \"{{"));
            for (int m = 0; m < 12; m++) {
                sb40.append(String.format(" %12.6f, %12.6f, %12.6f", s1[k][m], s2[k][m], s3[k][m]));
                if (m == 11) {
                    sb40.append(String.format(" }}\""));
                } else {
                    sb40.append(String.format(" }, { "));
                }
            }
            bwp.write(sb40.toString());
            bwp.newLine();
            StringBuffer sbnlnm = new StringBuffer();
            sbnlnm.append(String.format(" bound, \"nmonths, nlapse\""));
            bwp.write(sbnlnm.toString());
            bwp.newLine();

            k = 1;
            StringBuffer sb41 = new StringBuffer();
            sb41.append(String.format("@P, min_lapse,         \"{{"));
            for (int m = 0; m < 12; m++) {
                sb41.append(String.format(" %12.6f, %12.6f, %12.6f", s1[k][m], s2[k][m], s3[k][m]));
                if (m == 11) {
                    sb41.append(String.format(" }}\""));
                } else {
                    sb41.append(String.format(" }, { "));
                }
            }
            bwp.write(sb41.toString());
            bwp.newLine();
            bwp.write(sbnlnm.toString());
            bwp.newLine();

            k = 2;
            StringBuffer sb42 = new StringBuffer();
            sb42.append(String.format("@P, ppt_lapse,         \"{{"));
            for (int m = 0; m < 12; m++) {
                sb42.append(String.format(" %12.6f, %12.6f, %12.6f", s1[k][m], s2[k][m], s3[k][m]));
                if (m == 11) {
                    sb42.append(String.format(" }}\""));
                } else {
                    sb42.append(String.format(" }, { "));
                }
            }
            bwp.write(sb42.toString());
            bwp.newLine();
            bwp.write(sbnlnm.toString());
            bwp.newLine();

            // The temperature list uses the flags of variable 0; both precipitation lists below
            // use the flags of variable 2.
            StringBuffer sb20 = new StringBuffer();
            sb20.append(String.format("@P, tsta_nuse,         \"{"));
            for (int i = 0; i < nsta; i++) {
                if (i == nsta_1) {
                    sb20.append(String.format(" %3d", nuse[0][i]));
                } else {
                    sb20.append(String.format(" %3d,", nuse[0][i]));
                }
            }
            sb20.append(String.format(" }\""));
            bwp.write(sb20.toString());
            bwp.newLine();
            bwp.write(sbntemp.toString());
            bwp.newLine();

            StringBuffer sb21 = new StringBuffer();
            sb21.append(String.format("@P, psta_nuse,         \"{"));
            for (int i = 0; i < nsta; i++) {
                if (i == nsta_1) {
                    sb21.append(String.format(" %3d", nuse[2][i]));
                } else {
                    sb21.append(String.format(" %3d,", nuse[2][i]));
                }
            }
            sb21.append(String.format(" }\""));
            bwp.write(sb21.toString());
            bwp.newLine();
            bwp.write(sbnrain.toString());
            bwp.newLine();

            StringBuffer sb22 = new StringBuffer();
            sb22.append(String.format("@P, psta_freq_nuse,         \"{"));
            for (int i = 0; i < nsta; i++) {
                if (i == nsta_1) {
                    sb22.append(String.format(" %3d", nuse[2][i]));
                } else {
                    sb22.append(String.format(" %3d,", nuse[2][i]));
                }
            }
            sb22.append(String.format(" }\""));
            bwp.write(sb22.toString());
            bwp.newLine();
            bwp.write(sbnrain.toString());
            bwp.newLine();

            bwp.flush();
            bwp.close();

        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException ioe) {
            System.err.println("Oops- an IOException happened.");
            ioe.printStackTrace();
            System.exit(3);
        }
    }

}
