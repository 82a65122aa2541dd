/*
 * Takes a comma-separated basin file of daily met-station data and writes three inventory files
 * into data_dir. POR first reads the station header rows (name, STID, elev, lon, lat) and projects
 * each station's latitude and longitude with DDtoALBERS. It then skips to the row starting with
 * "type" and walks the daily rows from the begin date onward. For each station and year it counts
 * days whose max or min temperature is below -55 or whose precipitation is negative, and notes the
 * first and last year with accepted values. Those counts feed the per-year missing-day tables, the
 * per-variable use flags and the master station list written afterward. All state lives in local
 * arrays of size 500, so station and year counts must stay below that.
 */
package brinerex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * xyzPOR class is responsible for inventory of daily met station data 
 * found in an OMS basin data file
 * - creates POR_<abbrev>.txt file that lists the number of missing days per
 * year for Tx, Tn, and ppt for each station
 * - creates nuse_LAPSE-RATES.<abbrev>.txt file that flags, for each station,
 * the variables having at least one year with fewer than 10 missing days
 * - creates master.list_<abbrev>.csv file with station coordinates (lon/lat
 * and Albers x/y), elevation, name, SID and first and last year of valid
 * Tx, Tn, and ppt data
 *
 */
public class xyzPOR {

    
    /**
     * Reads basinData in one pass, then writes the three files. The header rows must come in the
     * order name, STID, elev, lon, lat, because after the name row the next four lines are read
     * without checking their labels. metStaNum sets both how many header entries are read and the
     * width of each variable block in the data rows. nbeg is a yyyymmdd lower bound on accepted
     * dates.
     */
    public void POR(File basinData, File data_dir, String abbrev, int metStaNum, int nbeg){
       
        // year[k] holds the calendar year of year index k, where index 0 is the first year that
        // has a record on or after nbeg.
        int[] year = new int[500];
        
        // Missing-day counts for precipitation (ppt0), max temperature (tmx0) and min temperature
        // (tmn0), plus num counting all accepted days, each indexed [station][year index].
        int[][] ppt0 = new int[500][500];
        int[][] tmx0 = new int[500][500];
        int[][] tmn0 = new int[500][500];
        // Indexed [variable][station] with variable 0 tmax, 1 tmin, 2 prcp; ibeg keeps the first
        // yyyymmdd with an accepted value. A value of 0 means none seen yet, which the loop relies
        // on so that each entry is set once.
        int[][] ibeg = new int[3][500];
        int[][]   num = new int[500][500];
        
        // STAuse[station][variable] becomes 1 when that variable has at least one year index with
        // fewer than 10 missing days, and stays 0 otherwise.
        int[][] STAuse = new int[500][3];
        
        // First and last calendar year with an accepted value, per [variable][station]; a variable
        // that never has one keeps 0, and the master list prints that 0.
        int[][] iYRbeg = new int[3][500];
        int[][] iYRend = new int[3][500];
        
        // These hold only the current row's values and are overwritten for each station on every
        // data row.
        double[] prcp = new double[500];
        double[] tmax = new double[500];
        double[] tmin = new double[500];

        double[] elev = new double[500];
        double[] lat  = new double[500];
        double[] lon  = new double[500];
        // Albers coordinates in metres filled by DDtoALBERS: latALB receives its y output and
        // lonALB its x output.
        double[] latALB  = new double[500];
        double[] lonALB  = new double[500];
        // Number of year indices seen, equal to the last row's year minus the year before the
        // first accepted row.
        int nyr=0;
        
        String[] name = new String[500];
        String[] sid = new String[500];
        
        int nsta=metStaNum;
        // Only FileNotFoundException and IOException are caught; a malformed number or a row with
        // too few fields throws an unchecked exception out of POR.
        try {
            FileReader fr = new FileReader(basinData);
            BufferedReader br = new BufferedReader( fr );
            String s;
            // skip header lines up to the station name line (name)
            while (br.ready()){
                String line = br.readLine();
                String[] commaSplit = line.trim().split(",");               
                if (!line.startsWith("name")) continue;
                // Reads metStaNum+2 names starting at field 2, so the name row needs at least
                // metStaNum+4 fields or an ArrayIndexOutOfBoundsException is thrown; only the
                // first metStaNum names are used later.
                for(int j=0; j<metStaNum+2; j++) name[j] = commaSplit[j+2];                
                break;
            }                
             
           // read next line (STID)
           s = br.readLine();
           String [] st = s.split(",");
           // Like the names, the STID, elev, lon and lat rows each supply metStaNum+2 entries, and
           // the three numeric rows must parse as doubles.
           for(int i=0; i<metStaNum+2; i++) sid [i] = st[i+2];
           
           // read next line (elev)
           s = br.readLine();
           st = s.split(",");
           for(int i=0; i<metStaNum+2; i++) elev [i] = Double.parseDouble(st[i+2]);
           // read next line (lon)
           s = br.readLine();
           st = s.split(",");
           for(int i=0; i<metStaNum+2; i++) lon [i] = Double.parseDouble(st[i+2]);
           // read next line (lat)
           s = br.readLine();
           st = s.split(",");
           for(int i=0; i<metStaNum+2; i++) lat [i] = Double.parseDouble(st[i+2]);

           
        // skip header lines up to and including the last header line (type)
            while (br.ready()){
                String line = br.readLine();
                // Lines between the lat row and the type row are discarded; the type row itself is
                // consumed, so the next readLine returns the first daily record.
                if (!line.startsWith("type")) continue;
                break;
            }

            for (int i = 0; i< nsta; i++) System.out.println(name [i]);
            // Each call writes slot n of latALB and lonALB, converting only the first nsta
            // stations.
            for (int n=0; n<nsta; n++) DDtoALBERS(n, lat[n], lon[n], latALB, lonALB);
            
            //read data
            
            int ndays,iy,im,id,ndate;
            int n = 0;
            int ny = 0;
            // Offsets of the tmin and prcp blocks: with 18 stations, station j has tmax in field
            // j+2, tmin in field j+20 and prcp in field j+38.
            int oneMet= 2+metStaNum;
            int twoMet= 2+2*metStaNum;
            while ((s=br.readLine())!= null) {
                // fields separated by commas, date field separated by white space
                st = s.split(",");
                // Field 1 holds the date as whitespace-separated year, month and day; further
                // tokens are ignored and field 0 is never read.
                String std [] = st[1].split("\\s+");
                iy = Integer.parseInt(std[0]);
                im = Integer.parseInt(std[1]);
                id = Integer.parseInt(std[2]);
                // The date is packed as yyyymmdd so it compares directly with nbeg, e.g. 1988/10/1
                // becomes 19881001.
                ndate =iy*10000+im*100+id;
                // Only the lower bound is applied, so every row on or after nbeg counts; rows must
                // be in date order for the year indexing below.
                if (ndate < nbeg) continue;
                n++;
                ndays=n;
                if (ndays==1) ny=iy-1; // first year gets year index 1
                // Example: a first accepted row in 1988 sets ny=1987, so 1988 rows get nyr=1 and
                // 1989 rows get nyr=2, stored in year[0] and year[1].
                nyr = iy-ny;
                year[nyr-1]=iy;
                for (int j=0; j<nsta; j++){     // loop over stations
                    num[j][nyr-1]= num [j][nyr-1] +1;
                    
                    // Any tmax below -55.0 counts as missing; any other value is accepted and
                    // updates the good-data bookkeeping.
                    tmax[j]=Double.parseDouble(st [j+2]);
                    //count bad values
                    if (tmax[j] < -55.0) tmx0[j][nyr-1] = tmx0[j][nyr-1]+1;
                    else
                    {
                      //get start and end of good data  
                      if (ibeg[0][j] ==0)   ibeg[0][j] = ndate;
                      // The begin year is set on the first accepted value only, while the end year
                      // is rewritten on each accepted value, so with rows in date order it ends as
                      // the last year with data.
                      if (iYRbeg[0][j]==0) iYRbeg[0][j] = iy;
                      iYRend[0][j]=iy;
                    }
                    
                    // Minimum temperature uses the same -55.0 cutoff and the same begin/end
                    // bookkeeping, in slot 1.
                    tmin[j]=Double.parseDouble(st [j+oneMet]);
                    //count bad values
                    if (tmin[j] < -55.0) tmn0[j][nyr-1] = tmn0[j][nyr-1]+1;
                    else
                    {
                      //get start and end of good data
                      if (ibeg[1][j] ==0)   ibeg[1][j] = ndate;
                      if (iYRbeg[1][j]==0) iYRbeg[1][j] = iy;
                      iYRend[1][j]=iy;
                    }
                    
                    // Precipitation is missing only when negative, so a zero reading counts as
                    // good data.
                    prcp[j]=Double.parseDouble(st [j+twoMet]);
                    //count bad values
                    if (prcp[j] < 0.0) ppt0[j][nyr-1] = ppt0[j][nyr-1]+1;
                    else              
                    {
                      //get start and end of good data
                      if (ibeg[2][j] ==0)   ibeg[2][j] = ndate;
                      if (iYRbeg[2][j]==0) iYRbeg[2][j] = iy;
                      iYRend[2][j]=iy;
                    }
                }//loop stations
    // ------------end of daily data records -------------------------------- 
            }   
            br.close();
            
                   // First and last year; with no accepted rows both print as 0.
                   System.out.println("ndays= "+n+" #years= "+nyr+" "+year[0]+" "+year[Math.max(nyr-1, 0)]);

        
            //PORs   <<<<<<<<<<<<<<<<<<<<<<<<<<<<<
            File porsum = new File(data_dir, "POR_"+abbrev+".txt");
            // The POR file holds three tables in the order tmax, tmin, prcp, each with a title
            // line, a year header and one row per station.
            FileWriter fwp = new FileWriter(porsum);
            BufferedWriter bwp = new BufferedWriter(fwp);
            
            StringBuilder sbh1 = new StringBuilder();            
            sbh1.append("MAXIMUM TEMPERATURE -- # missing days/year");
            bwp.write(sbh1.toString());     
            bwp.newLine();
            
            StringBuilder sbh2 = new StringBuilder();
            sbh2.append("       Sta Name      ");
            for (int i=0; i<nyr; i++){
                
                sbh2.append(String.format("%5d", year[i]));
            }
            bwp.write(sbh2.toString());  
            bwp.newLine();
            for (int j=0; j<nsta; j++){
               StringBuilder sbx = new StringBuilder();
               sbx.append(String.format("%3d", j));                                
               // Names are left-justified and cut or padded to 12 characters, so the %5d yearly
               // counts line up under the year header.
               sbx.append(String.format("     %-12.12s", name[j]));                   
              
               for (int nyi=0; nyi<nyr; nyi++){
                       sbx.append(String.format("%5d", tmx0[j][nyi] ));
               } 
               //#write to POR_<abbrev>.txt file
               bwp.write(sbx.toString());  
               bwp.newLine();       
            }
            
            StringBuilder sbh3 = new StringBuilder();            
            sbh3.append("MINIMUM TEMPERATURE -- # missing days/year");
            bwp.write(sbh3.toString());     
            bwp.newLine();
            
            StringBuilder sbh4 = new StringBuilder();
            sbh4.append("       Sta Name      ");
            for (int i=0; i<nyr; i++){
                
                sbh4.append(String.format("%5d", year[i]));
            }
            bwp.write(sbh4.toString());  
            bwp.newLine();
            for (int j=0; j<nsta; j++){
               StringBuilder sbx = new StringBuilder();
               sbx.append(String.format("%3d", j));                                
               sbx.append(String.format("     %-12.12s", name[j]));                   
              
               for (int nyi=0; nyi<nyr; nyi++){
                       sbx.append(String.format("%5d", tmn0[j][nyi] ));
               } 
               //#write to POR_<abbrev>.txt file
               bwp.write(sbx.toString());  
               bwp.newLine();       
            }
            
            StringBuilder sbh5 = new StringBuilder();            
            sbh5.append("PRECIPITATION       -- # missing days/year");
            bwp.write(sbh5.toString());     
            bwp.newLine();
            
            StringBuilder sbh6 = new StringBuilder();
            sbh6.append("       Sta Name      ");
            for (int i=0; i<nyr; i++){
                
                sbh6.append(String.format("%5d", year[i]));
            }
            bwp.write(sbh6.toString());  
            bwp.newLine();
            for (int j=0; j<nsta; j++){
               StringBuilder sbx = new StringBuilder();
               sbx.append(String.format("%3d", j));                                
               sbx.append(String.format("     %-12.12s", name[j]));                   
              
               for (int nyi=0; nyi<nyr; nyi++){
                       sbx.append(String.format("%5d", ppt0[j][nyi] ));
               } 
               //#write to POR_<abbrev>.txt file
               bwp.write(sbx.toString());  
               bwp.newLine();       
            }
            
            //nuse    <<<<<<<<<<<<<<<<<<<<<<<<<<<<<

            for (int jj=0; jj< nsta; jj++){
                // A single year index below 10 missing days sets the flag. A partial first year,
                // such as October to December when nbeg is 19881001, has at most 92 rows and can
                // set it on its own.
                for (int nyi=0; nyi<nyr; nyi++)
                {
                    if (ppt0[jj][nyi]<10) STAuse[jj][2]= 1;
                    if (tmx0[jj][nyi]<10) STAuse[jj][0]= 1;
                    if (tmn0[jj][nyi]<10) STAuse[jj][1]= 1;
                }
                
            }
            

            
            bwp.flush();
            bwp.close();
            
            
            File pornuse = new File(data_dir, "nuse_LAPSE-RATES."+abbrev+".txt");
            FileWriter fwnu = new FileWriter(pornuse);
            BufferedWriter bwnu = new BufferedWriter(fwnu);
            
            StringBuilder sbx = new StringBuilder();            
            // The header embeds the input path through File.toString. Each following row holds the
            // station index and then the tmax, tmin and prcp flags, in STAuse column order 0, 1,
            // 2.
            sbx.append("nuse for ").append(basinData).append (" : id tmax tmin prcp");     
            bwnu.write(sbx.toString());
            bwnu.newLine();

            for (int i=0; i<nsta; i++){

                    StringBuilder sby = new StringBuilder();
                    sby.append(String.format("%3d", i));            
                    for (int j=0; j<3; j++){
                       sby.append(String.format("%3d", STAuse[i][j] ));
                    } 
                    //write to nuse file
                    bwnu.write(sby.toString());
                    bwnu.newLine(); 
            }

            bwnu.flush();
            bwnu.close(); 
  

            // The #### pattern prints a year as plain digits, e.g. 1988, and prints 0 for a
            // variable with no accepted data.
            DecimalFormat dfi4 = new DecimalFormat("####");
            
            // Master list of all stations with their POR of valid data 
            // includes original indexed station consecutive sequence number  <<<<<<<<<<<<<<<<<<<<<
            
            File pormstr = new File(data_dir, "master.list_"+abbrev+".csv");
            FileWriter fwmstr = new FileWriter(pormstr);
            BufferedWriter bwmstr = new BufferedWriter(fwmstr);
            
            StringBuilder sbm = new StringBuilder();
            sbm.append("#,X-coord(m),lon(dd),Y-coord(m),lat(dd), Elv(m), Station Name,SID,POR  TMAX,POR  TMIN,POR  PRCP");            
            bwmstr.write(sbm.toString());
            bwmstr.newLine(); 
            // Each row ends with begin-end ranges for tmax, tmin and prcp, e.g. 1988-2006, each
            // followed by a comma, so the line ends in a trailing comma.
            for (int i=0; i<nsta; i++){
                    StringBuilder sbz = new StringBuilder();
                    // indexed station sequence number
                    sbz.append(i).append(",");
                    // x and lon fill the X-coord and lon header columns, while y and lat fill the
                    // Y-coord and lat columns.
                    sbz.append(lonALB[i]).append(",").append(lon[i]).append(",");//x-coord,lon
                    sbz.append(latALB[i]).append(",").append(lat[i]).append(",");//y-coord,lat
                    sbz.append(elev[i]).append(",").append(name[i]).append(",");//elev,name
                    sbz.append(sid[i]).append(",");  //SID
                    for (int j=0; j<3; j++){
                        sbz.append(dfi4.format(iYRbeg[j][i])).append("-");//POR begin year
                        sbz.append(dfi4.format(iYRend[j][i])).append(",");//POR end year
                    } 
                    //write to master.list.*
                    bwmstr.write(sbz.toString());
                    bwmstr.newLine(); 
            }

            bwmstr.flush();
            bwmstr.close(); 
          
        }
        
        catch ( FileNotFoundException e )
            { throw new RuntimeException(e); }
        catch ( IOException ioe )
            { System.err.println( "Oops- an IOException happened." );
              // Any other I/O failure prints the stack trace and stops the JVM with exit status 3,
              // whereas a missing input file or an unopenable output file is rethrown unchecked.
              ioe.printStackTrace();
              System.exit(3); }
 
        
    }
    
    /**
     * Albers equal-area conic projection of one point on an ellipsoid, writing easting to x[i] and
     * northing to y[i] in metres from an origin at 23 N, 96 W. The cone constants are recomputed
     * on every call.
     */
    public static void DDtoALBERS(int i, double latDD, double lonDD, double []y, double []x ){

 /*
 #---------------------------------------------------------------------
 #    Subroutine DDtoALBERS
 #
 #    -->Input
 #    --> i
 #    --> latDD
 #    --> lonDD
 #    <--Output
 #    <-- y
 #    <-- x
 #---------------------------------------------------------------------
 */
            double a = 6378206.4;
            // a is the ellipsoid semi-major axis in metres and e its eccentricity.
            double e = 0.0822719;

            double PHI_1 = 29.5;
            double PHI_2 = 45.5;
            // 0.017453292222222222 converts degrees to radians (about pi/180); the standard
            // parallels are 29.5 and 45.5 degrees.
            PHI_1 = PHI_1 * 0.017453292222222222;
            PHI_2 = PHI_2 * 0.017453292222222222;
            double PHI_0 = 23.0;
            PHI_0 = PHI_0 * 0.017453292222222222;
            double LAMBDA_0dd = (-96.0);

            double PHI = latDD * 0.017453292222222222;

            // x[i] serves as scratch for sin squared of the parallel via 0.5*(1-cos 2phi). It is
            // overwritten by the final easting, so that assignment must stay last.
            x[i]    = 0.5 * ( 1.0 - Math.cos( 2.0 * PHI_1 ) );
            double m1 = Math.cos(PHI_1)   / Math.sqrt( 1.0 - e * e * x[i] );
            x[i]    = 0.5 * (1.0 - Math.cos( 2.0 * PHI_2 ) );
            double m2 = Math.cos(PHI_2)   / Math.sqrt( 1.0 - e * e * x[i] );
            // x1 to x6 are scratch terms for q(phi) = (1-e^2)[sin phi/(1-e^2 sin^2 phi) - 1/(2e)
            // ln((1-e sin phi)/(1+e sin phi))], evaluated in turn for PHI_1, PHI_2, PHI_0 and the
            // point.
            double x1 = 1.0 - e * e;
            double x2 = Math.sin(PHI_1);
            double x3 = 0.5 * ( 1.0 - Math.cos( 2.0*PHI_1 ) );
            double x4 = 1.0 / ( 2.0 * e );
            double x5 = 1.0 - e * Math.sin(PHI_1);
            double x6 = 1.0 + e * Math.sin(PHI_1);
            double q1    = x1 * ( x2/(1.0 - e*e*x3) - x4 * Math.log( x5/x6 ) );
            x1 = 1.0 - e * e;
            x2 = Math.sin(PHI_2);
            x3 = 0.5 * ( 1.0 - Math.cos(2.0 * PHI_2) );
            x4 = 1.0 / ( 2.0 * e );
            x5 = 1.0 - e * Math.sin(PHI_2);
            x6 = 1.0 + e * Math.sin(PHI_2);
            double q2    = x1 * ( x2/(1.0-e*e*x3) - x4*Math.log( x5/x6 ) );
            x1 = 1.0 - e * e;
            x2 = Math.sin(PHI_0);
            x3 = 0.5 * ( 1.0 - Math.cos( 2.0 * PHI_0 ) );
            x4 = 1.0 / ( 2.0 * e );
            x5 = 1.0 - e * Math.sin(PHI_0);
            x6 = 1.0 + e * Math.sin(PHI_0);

            double q0    = x1 * ( x2/(1.0-e*e*x3) - x4*Math.log( x5/x6 ) );

            // n is the cone constant, C fixes the radius function, and p0 is the radius at the
            // origin latitude.
            double n     = ( m1*m1 - m2*m2 ) / ( q2 - q1 );
            double C     = m1*m1 + n*q1;
            double p0    = a * Math.sqrt( C - n*q0 ) / n;

            x1 = 1.0 - e*e;
            x2 = Math.sin(PHI);
            x3 = 0.5 * ( 1.0 - Math.cos( 2.0 * PHI ) );
            x4 = 1.0/( 2.0 * e );
            x5 = 1.0 - e * Math.sin(PHI);
            x6 = 1.0 + e * Math.sin(PHI);

            double q    = x1 * ( x2/(1.0-e*e*x3) - x4*Math.log( x5/x6 ) );
            // This is the radius at the point's latitude; the longitude offset from -96 is scaled
            // by n in degrees and only then converted to radians.
            double p    = a * Math.sqrt( C - n*q )/n;
            double THETA = n * ( lonDD - LAMBDA_0dd );
            THETA = THETA * 0.017453292222222222;

            // Example: a point at 23 N, 96 W gives THETA 0 and p equal to p0, so both x and y come
            // out as 0.
            x[i] = p * Math.sin(THETA );

            y[i] = p0 - p * Math.cos(THETA );

            return;
    }
    
}
