/*
 * Prints a parking charge notice on a receipt printer from a background task. doInBackground takes
 * the first PrintPackage and hands its printer, PCN bundle, context and printer type to
 * PrintTicket. PrintTicket looks up the issuing user, the observation times, the site balances and
 * a per-site JSON template through Database, then sends the ticket block by block. Each block sets
 * the print margins, sets formatting, sends text, feeds lines and resets the printer. Print and
 * PrintBespoke wrap longer passages to 45 characters, and publishProgress marks stages that
 * onProgressUpdate only logs.
 */
package uk.co.mivifen.ceo.services;

import PRTAndroidSDK.PRTAndroidPrint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.mivifen.ceo.R;
import uk.co.mivifen.ceo.api.PrintPackage;
import uk.co.mivifen.ceo.api.Site;
import uk.co.mivifen.ceo.data.Database;
import uk.co.mivifen.ceo.data.User;
import uk.co.mivifen.ceo.exceptions.UserNotFound;

public class PrintPCN extends AsyncTask<PrintPackage, Integer, Boolean> {
	private Context thisCon = null;
	/**
	 * Left and right bounds passed to PRTSetPrintPosition; every block sets them again after the
	 * previous PRTReset.
	 */
	private int normal_print_start = 10;
	private int normal_print_end = 5631;
	private User user = null;

	public PrintPCN(User user) {
		this.user = user;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		Log.e("PaymyPCN", "Print Progress:" + progress[0]);
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	protected Boolean doInBackground(PrintPackage... package1) {
		PrintPackage PP = package1[0];
		try {
			return PrintTicket(PP.Printer, PP.pcn, PP.context, PP.printer_type);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Reads the bundle keys userid, siteid, vrm, pcnnumber, car_make, car_colour, sitename,
	 * datetime and contravention. It returns true once every block has been sent and reads no
	 * printer status.
	 */
	private Boolean PrintTicket(PRTAndroidPrint printer, Bundle PCN, Context context, String printer_type) throws UnsupportedEncodingException {
		
		String pound = String.valueOf((char)156);
		Database db = new Database(context);
		
		/* get the user */
		String user = null;
		// The badge id is printed when the user is found. If the lookup throws UserNotFound or
		// NullPointerException, the numeric userid is printed instead, e.g. "42".
		try {
			User u = db.getUser(PCN.getInt("userid"));
			user = u.getBadgeid();
		} catch (UserNotFound e1) {
			user = String.valueOf(PCN.getInt("userid"));
		} catch (NullPointerException n) {
			user = String.valueOf(PCN.getInt("userid"));
		}

		/* get the observation times */
		HashMap<String, String> observed = (HashMap<String, String>) db.getObserveTimes(PCN.getString("vrm"), PCN.getInt("siteid"));
		/* get the site */
		Site site = Site.LoadSite(PCN.getInt("siteid"), db.getDatabase());
		
		/* get the template */
		JSONObject template = db.getTemplate(PCN.getInt("siteid"));

		printer.Language="iso-8859-1";
		printer.WriteData(new byte[] { 0x1B, 0x74, 0x17 }, 3);
		printer.PRTReset();
		// Progress values 1 to 7 mark stages of the ticket, with 4 sent twice.
		publishProgress(1);

		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);

		// / Print Image
		Bitmap SourceImage = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.pcn_header);
		// The header image is scaled to exactly 570 by 35 pixels whatever its own proportions, and
		// ten feed lines follow it.
		Bitmap LogoImage = Bitmap.createScaledBitmap(SourceImage, 570, 35, true);

		if (LogoImage != null) {
			printer.PRTPrintBitmap(LogoImage);
			printer.PRTFeedLines(10);
			printer.PRTReset();
		}
		// / end image print

		try {
			// Without a title object, a fixed driver-notice heading is printed in header bold
			// instead. A title object lacking text or format prints nothing, because PrintBespoke
			// drops that error.
			PrintBespoke(template.getJSONObject("title"), printer, 45, "\\r?\\n");

		} catch (JSONException e) {
			Print(printer, WordUtils.wrap(
					"Notice To Driver of breach of terms and conditions of parking as detailed on signage at site.",
					45).split("\\r?\\n"), "header bold");
		}

		// The 44 '=' characters fit within the 45-character wrap, so the separator stays on one
		// line.
		Print(printer, WordUtils.wrap("============================================", 45).split("\\r?\\n"), "normal");
		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		// Labels use the flags Print applies for "normal bold", then values switch to the
		// all-false "normal" flags, so label and value share a line before the five-line feed.
		printer.PRTFormatString(false, false, true, false, false);

		printer.PRTSendString("PCN Number: ");
		printer.PRTFormatString(false, false, false, false, false);
		printer.PRTSendString(PCN.getString("pcnnumber"));
		printer.PRTFeedLines(5);
		printer.PRTReset();

		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, false, true, false, false);
		printer.PRTSendString("Vehicle Registration: ");
		printer.PRTFormatString(false, false, false, false, false);
		printer.PRTSendString(PCN.getString("vrm"));
		printer.PRTFeedLines(5);
		printer.PRTReset();

		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);

		printer.PRTFormatString(false, false, true, false, false);
		printer.PRTSendString("Make/Colour: ");
		printer.PRTFormatString(false, false, false, false, false);
		printer.PRTSendString(PCN.getString("car_make") + " ("
				+ PCN.getString("car_colour") + ")");
		printer.PRTFeedLines(5);
		printer.PRTReset();

		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, false, true, false, false);
		printer.PRTSendString("Location: ");
		printer.PRTFeedLines(5);
		printer.PRTReset();
		// Long site names wrap over several 45-character lines in normal format.
		Print(printer, WordUtils.wrap(PCN.getString("sitename"), 45).split("\\r?\\n"), "normal");
		// When observation times exist, the map must hold observed_from and observed_to; a missing
		// key makes toString throw NullPointerException, which nothing here catches.
		if (!observed.isEmpty()) {

			printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
			printer.PRTFormatString(false, false, true, false, false);
			printer.PRTSendString("Observed From: ");
			printer.PRTFormatString(false, false, false, false, false);
			printer.PRTSendString(observed.get("observed_from").toString());
			printer.PRTFeedLines(5);
			printer.PRTReset();

			printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
			printer.PRTFormatString(false, false, true, false, false);
			printer.PRTSendString("Observed To: ");
			printer.PRTFormatString(false, false, false, false, false);
			printer.PRTSendString(observed.get("observed_to").toString());
			printer.PRTFeedLines(5);
			printer.PRTReset();
		}
		
		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, false, true, false, false);
		printer.PRTSendString("Date/Time: ");
		printer.PRTFormatString(false, false, false, false, false);
		printer.PRTSendString(PCN.getString("datetime"));
		printer.PRTFeedLines(5);
		printer.PRTReset();

		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, false, true, false, false);
		printer.PRTSendString("Contravention: ");
		printer.PRTFeedLines(5);
		printer.PRTReset();

		Print(printer, WordUtils.wrap(PCN.getString("contravention"), 45)
				.split("\\r?\\n"), "normal");
		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, false, true, false, false);
		printer.PRTSendString("Issued By: ");
		printer.PRTFormatString(false, false, false, false, false);
		printer.PRTSendString(user);
		printer.PRTFeedLines(5);
		printer.PRTReset();

		Print(printer, WordUtils.wrap("============================================", 45)
				.split("\\r?\\n"), "normal");
		
		publishProgress(2);
		SimpleDateFormat s = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);

		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.DATE, 14);
		String textThisTotal = s.format(c.getTime());

		// Amounts use Locale.ENGLISH with two decimals whatever the device locale, e.g. a full
		// balance of 100 prints as 100.00 after the pound string.
		Print(printer, WordUtils.wrap(
			"The driver is now required to pay " + pound + String.format(Locale.ENGLISH, "%.2f", site.getFullBalance()),
			45).split("\\r?\\n"), "normal bold");
		Print(printer, WordUtils.wrap(
			"Reduced to " + pound + String.format(Locale.ENGLISH, "%.2f", site.getReducedBalance()) + " if paid within 14 days"
				+ "", 45).split("\\r?\\n"), "normal");
		// This separator passes feedlines false, so no feed follows it before the payment heading.
		Print(printer, WordUtils.wrap("============================================", 45)
				.split("\\r?\\n"), "normal", false);
		publishProgress(3);

		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, true, true, true, false);
		printer.PRTSendString("HOW TO PAY YOUR PARKING CHARGE NOTICE");
		printer.PRTFeedLines(10);
		printer.PRTFeedLines(5);
		printer.PRTReset();

		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, false, true, false, false);
		printer.PRTSendString("ONLINE - Pay securely online 24 hours a day");
		printer.PRTFeedLines(5);
		printer.PRTReset();

		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, false, true, false, false);
		printer.PRTSendString("www.payportal.example");
		printer.PRTFeedLines(10);
		printer.PRTReset();

		Print(printer, WordUtils.wrap("A charge may be incurred for using this service.", 45)
				.split("\\r?\\n"), "normal");
		printer.PRTFeedLines(10);
		printer.PRTReset();

		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, false, false, false, false);
		printer.PRTSendString("Telephone - Call our payment line on: 0300 000 0000");
		printer.PRTFeedLines(5);
		printer.PRTReset();

		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, false, true, false, false);
		printer.PRTSendString("Bank - High Street or Online banking");
		printer.PRTFeedLines(5);
		printer.PRTReset();

		Print(printer, WordUtils.wrap(
				"You must allow five working days for the payment to reach us",
				45).split("\\r?\\n"), "normal");

		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, false, true, false, false);
		printer.PRTSendString("SORT CODE: 00-00-00");
		printer.PRTFeedLines(5);
		printer.PRTReset();

		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, false, true, false, false);
		printer.PRTSendString("ACCOUNT NUMBER: 00000000");
		printer.PRTFeedLines(5);
		printer.PRTReset();

		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, false, true, false, false);
		printer.PRTSendString("Please quote:" + PCN.getString("pcnnumber") + " on all payments.");
		// Thirty feed lines separate the bank details from the postal section.
		printer.PRTFeedLines(30);
		printer.PRTReset();
		
		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, false, true, false, false);
		printer.PRTSendString("Postal Payments");
		printer.PRTFeedLines(5);
		printer.PRTReset();
		publishProgress(4);
		
		Print(printer, WordUtils.wrap(
				"Make your cheque or postal order payable to: Northwind Enforcement Ltd",
				45).split("\\r?\\n"), "normal");
		printer.PRTReset();
		
		Print(printer, WordUtils.wrap(
				"Send your payment to: Northwind Enforcement Ltd, PO BOX 1234, Sampletown, AB1 2CD",
				45).split("\\r?\\n"), "normal");
		printer.PRTReset();
		
		// The notice number and registration are inserted into the postal instruction and wrapped
		// like the fixed text.
		Print(printer, WordUtils.wrap(
				"and please write: " + PCN.getString("pcnnumber") + ","
						+ PCN.getString("vrm") + " and your address on the reverse.",
				45).split("\\r?\\n"), "normal");
		printer.PRTReset();
		
		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, false, false, false, false);
		printer.PRTSendString("DO NOT SEND CASH OR BANK NOTES UNLESS IT IS BY RECORDED DELIVERY");
		printer.PRTFeedLines(5);
		printer.PRTReset();
		
		publishProgress(4);
		Print(printer, WordUtils.wrap("============================================", 45).split("\\r?\\n"), "normal");

		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, false, true, true, false);
		printer.PRTSendString("Appeals");
		printer.PRTFeedLines(10);
		printer.PRTReset();

		try {
			// Each appeal entry prints in its own format, and entries with empty text are skipped.
			// A JSONException, such as a missing array or an entry without text or format, ends
			// the loop and leaves earlier entries printed.
			JSONArray appeal = template.getJSONArray("appeal");
			for (int i = 0; i < appeal.length(); i++) {
				JSONObject current = appeal.getJSONObject(i);
				if (!current.getString("text").isEmpty())
					Print(printer, WordUtils.wrap(current.getString("text"), 45).split("\\r?\\n"), current.getString("format"));
			}
		} catch (JSONException e1) {
			// template has no usable appeal section
		}

		printer.PRTFeedLines(10);
		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, false, true, false, false);
		printer.PRTSendString("HOW TO APPEAL");
		printer.PRTFeedLines(5);
		printer.PRTReset();

		Print(printer, WordUtils.wrap("Any appeal must be in writing within 28 days of this Parking Charge Notice and may be sent as follows", 45).split("\\r?\\n"), "normal");

		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, false, true, false, false);
		printer.PRTSendString("ONLINE: www.payportal.example");
		printer.PRTFeedLines(5);
		printer.PRTReset();

		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, false, false, false, false);
		printer.PRTSendString("Email: appeals@payportal.example");
		printer.PRTFeedLines(5);
		printer.PRTReset();

		Print(printer, WordUtils.wrap("Post: Northwind Enforcement Ltd,PO BOX 1234,Sampletown,AB1 2CD", 45).split("\\r?\\n"), "normal");

		Print(printer, WordUtils.wrap("You must supply your name and postal address for all appeals to be processed", 45).split("\\r?\\n"), "normal");

		Print(printer, WordUtils.wrap("If you are unable to write,email or use our website, please telephone: 03000000000", 45).split("\\r?\\n"), "normal");

		printer.PRTFeedLines(5);
		printer.PRTReset();
		
		Print(printer, WordUtils.wrap("============================================", 45).split("\\r?\\n"), "normal");

		printer.PRTFeedLines(5);
		printer.PRTReset();
		Print(printer, WordUtils.wrap("IF THE PARKING CHARGE NOTICE IS NOT PAID IN FULL OR CHALLENGED WITHIN 28 DAYS OF DATE OF SERVICE", 45).split("\\r?\\n"), "normal bold");

		Print(printer, WordUtils.wrap("In the event of non-payment we may apply to the DVLA for the registered keeper's details and a Notice to Keeper will be sent", 45).split("\\r?\\n"), "normal");

		Print(printer, WordUtils.wrap("If it remains unpaid the account may be sent to a Debt Collection Agency for collection. All costs of collection will be added to the value of the Parking Charge Notice", 45).split("\\r?\\n"), "normal");

		
		publishProgress(5);
		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, false, false, false, false);
		printer.PRTSendString("Complaints");
		printer.PRTFeedLines(5);
		printer.PRTReset();
		Print(printer, WordUtils.wrap("All complaints must be directed to the operator in the first instance.", 45).split("\\r?\\n"), "normal");
		
		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		printer.PRTFormatString(false, false, false, false, false);
		printer.PRTSendString("Email: complaints@payportal.example");
		printer.PRTFeedLines(5);
		printer.PRTReset();
		String[] com = {};
		try {
			// The ata section's text names the body in the escalation sentence; without it the
			// literal ATA is used.
			com = WordUtils.wrap("Complaints can be escalated to the " + template.getJSONObject("ata").getString("text") + " if the complaint is unresolved", 45).split("\\r?\\n");
		} catch (JSONException e) {
			com = WordUtils.wrap("Complaints can be escalated to the ATA if the complaint is unresolved", 45).split("\\r?\\n");
		}
		Print(printer,com, "normal");
		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		// This separator is sent directly rather than through Print, so it keeps whatever
		// formatting the printer holds after the last reset.
		printer.PRTSendString("============================================");
		printer.PRTFeedLines(5);
		printer.PRTReset();

		publishProgress(6);
		// The four footer sections share one try, so the first missing section object stops the
		// rest from printing. A section that is present but lacks text or format is skipped by
		// PrintBespoke alone.
		try {
			PrintBespoke(template.getJSONObject("companyname"), printer, 45, "\\r?\\n");
			PrintBespoke(template.getJSONObject("ata"), printer, 45, "\\r?\\n");
			PrintBespoke(template.getJSONObject("registered"), printer, 45, "\\r?\\n");
			PrintBespoke(template.getJSONObject("registered_office"), printer, 45, "\\r?\\n");
		} catch (JSONException e) {
		}
		
		printer.PRTFeedLines(5);
		printer.PRTReset();
		publishProgress(7);
		// 150 feed lines after the last block advance the paper past the end of the ticket.
		printer.PRTFeedLines(150);
		return true;
	}
	
	/**
	 * Prints the object's text, wrapped to width and split on delim, in the object's own format.
	 * If either key is missing, nothing is printed and the JSONException is dropped.
	 */
	private void PrintBespoke(JSONObject bespoke, PRTAndroidPrint printer, int width, String delim) {
		try {
			Print(printer, WordUtils.wrap(bespoke.getString("text"), width).split(delim), bespoke.getString("format"));
		} catch (JSONException e) {
		}
	}


	/**
	 * Format is matched case-insensitively against header bold, normal and normal bold. Any other
	 * value sends no formatting command, so the text prints with the settings left after the last
	 * reset. An empty array returns before anything is sent. Each line gets a five-line feed
	 * unless feedlines is false, and a reset ends the block.
	 */
	private void Print(PRTAndroidPrint printer ,String[] text_string,String Format,Boolean feedlines) {
		if (text_string.length==0)
			return;
		printer.PRTSetPrintPosition(normal_print_start, normal_print_end);
		Format=Format.toLowerCase();
		if (Format.contentEquals("header bold") )
			printer.PRTFormatString(false,true,true,false,false);
		if (Format.contentEquals("normal") )
			printer.PRTFormatString(false,false,false,false,false);
		if (Format.contentEquals("normal bold") )
			printer.PRTFormatString(false,false,true,false,false);
		for (String s : text_string) {
			printer.PRTSendString(s);
			if (feedlines) printer.PRTFeedLines(5);
		}
		printer.PRTReset();
	}
	/**
	 * Shorthand that always feeds five lines after each printed line.
	 */
	private void Print(PRTAndroidPrint printer ,String[] text_string,String Format) {
		Print(printer, text_string, Format, true);
	}
	
	
	
}
