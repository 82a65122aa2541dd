package ngmfconsole;

/**
 * Plain stand-in for the simulation framework's console program, a host program that is not
 * rebuilt here: it only says that no console is in this build.
 */
public class Main {

    public static void main(String[] args) {
        System.out.println("Console stand-in: no console in this build.");
    }
}
