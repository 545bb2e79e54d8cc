package uk.co.mivifen.ceo.data;

//One part of a print layout for the MPT-III receipt printer
public class PrinterTemplateMPTiii {
}
