/*
 * Keeps completion records for orders in a map keyed by order id and mirrors them to the private
 * app file "completeorders", one semicolon-separated UTF-8 line per order. The constructor loads
 * the file. addCompleteOrder and removeOrder change the map and rewrite the whole file.
 * sendPendingCompletes resends each valid line through the service with a "$CMPLT;" prefix, but
 * leaves it in place until removeOrder drops it.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;

import app.support.AppLog;

public class CompleteOrderStore {

	private SkatService service;
	/**
	 * Key is the first field of the line, the order id; value is the full line, so a second
	 * completion for the same id replaces the first.
	 */
	private HashMap<String, String> orders;

	static String completeOrdersFile = "completeorders";

	public CompleteOrderStore(SkatService newService) {
		service = newService;
		orders = new HashMap<String, String>();

		loadOrders();
	}

	/**
	 * Requires at least seven fields and a digits-only first field; String.split drops trailing
	 * empty fields, so "12;1;1;0;0;0;" with an empty note yields six fields and is rejected, and
	 * "-3;..." fails because '-' is not a digit.
	 */
	private boolean isValidOrderLine(String line) {

		if (line == null) {
			return false;
		}
		String[] values = line.split(";");

		if (values.length < 7) {
			return false;
		}

		//not number
		if (!TextUtils.isDigitsOnly(values[0])) {
			return false;
		}

		return true;
	}

	/**
	 * Lines are not validated here, only at send time; the map is not cleared, so reloading merges
	 * the file into the current entries, and a missing file just leaves the map as it was.
	 */
	public void loadOrders() {

		String line;

		BufferedReader reader = null;

		try {
			reader = new BufferedReader(
					new InputStreamReader(service.openFileInput(completeOrdersFile), "UTF-8"));

			while ((line = reader.readLine()) != null) {

				AppLog.logDebug("skat", "Complite orders read line: " + line);

				String[] values = line.split(";");
				// A line without ';' is stored with the whole line as its key.
				orders.put(values[0], line);
			}
		} catch (FileNotFoundException e) {
			AppLog.logInfo("skat", "Нет сохраненных завершенных заказов");
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logInfo("skat", "Ошбика при загрузке завершенных заказов");
		} finally {

			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
					AppLog.logInfo("skat", "Ошбика при закрытии файла завершенных заказов");
				}
			}
		}
	}

	/**
	 * MODE_PRIVATE truncates the file, so the map is written out in full each time, in HashMap
	 * iteration order; write errors are only printed.
	 */
	private void saveOrders() {

		FileOutputStream completeStream = null;
		BufferedOutputStream stream = null;
		try {
			completeStream = service.openFileOutput(completeOrdersFile,
					Context.MODE_PRIVATE);

			stream = new BufferedOutputStream(completeStream);

			for (String key: orders.keySet()) {
				AppLog.logDebug("skat", "complite orders write line " + orders.get(key));

				String line = String.format("%s\n", orders.get(key));
				stream.write(line.getBytes("UTF-8"));
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					// Buffered bytes must reach the FileOutputStream before the channel is forced,
					// or the sync would miss the last writes.
					stream.flush();
				}
				if (completeStream != null) {
					completeStream.getChannel().force(false);
				}
				if (stream != null) {
					stream.close();
				}
			} catch (Exception ex) {
			}
		}
	}



	/**
	 * Integer.valueOf throws NumberFormatException for non-numeric ids; negative ids are skipped.
	 * Example: id "42", cost 250.50, code 1, times 10, 20, 30, note "ok" gives
	 * "42;250.50;1;10;20;30;ok"; toPlainString keeps 1E+3 as "1000".
	 */
	public void addCompleteOrder(String orderId, BigDecimal cost, Integer arrivalCode, Integer arrivalTime1, Integer arrivalTime2, Integer arrivalTime3,
								 String note) {

		AppLog.logDebug("skat", "Принимаем заказ в обработку по завершению " + orderId);

		if (Integer.valueOf(orderId) < 0) {
			AppLog.logDebug("skat", "Заказ еще не зарегистрирован, завершение на сервере невозмножно");
			return;
		}

		orders.put(orderId, String.format(Locale.ENGLISH, "%s;%s;%d;%d;%d;%d;%s", orderId, cost.toPlainString(),
				arrivalCode, arrivalTime1, arrivalTime2, arrivalTime3, note));

		saveOrders();
	}

	/**
	 * The file is rewritten only when the id was present.
	 */
	public void removeOrder( String orderId) {

		AppLog.logDebug("skat", "Убираем заказ из обработки по завершению " + orderId);

		if (orders.containsKey(orderId)) {
			orders.remove(orderId);

			saveOrders();
		}
	}

	public void sendPendingCompletes() {

		AppLog.logDebug("skat", "Отправляем все недоставленные сообщения о завершении заказа");

		for (String line: orders.values()) {
			if (isValidOrderLine(line)) {
				service.sendRaw("$CMPLT;" + line);
			} else {
				AppLog.logWarning("SKAT" ,"Invalid complete command");
			}
		}
	}


	public boolean hasOrder(String guid) {
		return orders.containsKey(guid);
	}

}
