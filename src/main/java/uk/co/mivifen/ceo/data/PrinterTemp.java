package uk.co.mivifen.ceo.data;

import java.util.ArrayList;

public class PrinterTemp {

    //The printer layout: the PCN and warning notices are laid out in code, so it holds no parts
    public static ArrayList<PrinterTemplateMPTiii> getTemplate() {
        return new ArrayList<PrinterTemplateMPTiii>();
    }
}
