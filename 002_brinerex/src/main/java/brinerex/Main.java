package brinerex;

import java.io.File;

/**
 * Main class of the brineRex Program, responsible for determining type of run 
 * (POR - period of record summary or full data compilation for LAPSE rate calculation),
 * and then calling xyzPOR or xyzLapse to do the actual work
 */

public class Main {
    
    /**
     * Entry point of the brineRex Program
     * 
     * @param args run type, input data file path, number of met stations, begin date, end date
     * 
     * @usage:
     * java -jar brineRex POR <path> <#met> <begin> <end>
     * java -jar brineRex LAPSE <path> <#met> <begin> <end>
     *
     */ 
    public static void main(String[] args) {
        
        // Exactly five arguments are required; any other count prints the usage text and does
        // nothing else.
        if (args.length==5){
            String RUN;
            String PATH;
            int nsta, nbeg, nend ;
            RUN = args[0];
            PATH = args[1];
            // Integer.parseInt throws NumberFormatException on a non-numeric station count or
            // date, so a bad argument ends the run with an exception rather than the usage text.
            nsta = Integer.parseInt(args[2]);
            nbeg = Integer.parseInt(args[3]);
            nend = Integer.parseInt(args[4]);
        
            // The basin abbreviation and the output folder both come from the input file's parent
            // directory, so the data file must sit inside a folder named for the basin.
            File fp=new File(PATH);
            if (fp.exists()==false) {System.out.println("Data file does not exist!");  return;}
        
//input file
            File basinData = new File (PATH);
//output dir
            File data_dir  = fp.getAbsoluteFile().getParentFile();
// basin    
            String abbrev = data_dir.getName();
        
// POR = period of record summary, LAPSE = lapse rate data compilation
            if (RUN.compareTo("POR")==0){
               // The end date is not passed to the POR run; only the begin date filters records
               // there.
               new xyzPOR().POR(basinData, data_dir, abbrev,nsta, nbeg);
            }else if(RUN.compareTo("LAPSE")==0){
               new xyzLapse().lapse(basinData, data_dir, abbrev,nsta, nbeg, nend);
            } else{
               // The run type is compared case-sensitively, so "por" or "lapse" lands here.
               throw new RuntimeException("Program name is not correct ");
            }
        
       }else{
           System.out.println("Invalid program argument(s).");
           System.out.println("usage :");
           System.out.println("    java -jar BrineRex POR <path> <#met> <begin> <end>");
           System.out.println("    java -jar BrineRex LAPSE <path> <#met> <begin> <end>");
           System.out.println("          <path> full input path.");
           System.out.println("          <#met> number of met stations");
           System.out.println("          ..");
           System.out.println("    Example:");
           System.out.println("      java -jar BrineRex LAPSE C:\\nrcs\\nrcs_data\\teton3\\teton_OMS_Data.csv 18 19881001 20060930");
       }
        

    }

}
