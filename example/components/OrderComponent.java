package components;

import com.draleza.remote.TCAMap;
import com.draleza.remote.TCARemoteComponent;

//***************************************************************************
//
// Example component for TCARemoteServer: serves the services of orders.sdl.
// Item names are read and written in lower case, as TCAMap keeps them.
public class OrderComponent extends TCARemoteComponent {

	// order number, customer, then item, quantity and price of each line
	private static final String[][] ORDERS = {
		{"1001", "Smith & Co", "bolt", "100", "0.50", "nut", "400", "0.50"},
		{"1002", "Jones Ltd", "washer", "1000", "0.05"}};

	private static final String[] STATUSES = {"new", "shipped", "paid"};

	//***********************************************************************
	// Sends the order's lines as result rows, and its total as an output.
	public void executeGetOrder() {
		String orderNo = getInputs().getString("orderno");
		for (int i = 0; i < ORDERS.length; i++) {
			String[] order = ORDERS[i];
			if (!order[0].equals(orderNo))
				continue;
			TCAMap row = getResults();
			double total = 0;
			for (int j = 2; j < order.length; j += 3) {
				row.putString("item", order[j]);
				row.putString("qty", order[j + 1]);
				row.putString("price", order[j + 2]);
				total += row.getInt("qty") * row.getDouble("price");
				sendResults();
			}
			getOutputs().putString("customer", order[1]);
			getOutputs().putDouble("total", total);
			getOutputs().putBoolean("paid", false);
			return;
		}
		sendError("No order " + orderNo);
	}

	//***********************************************************************
	// Sends back the status it was given, in upper case, if it is a known one.
	public void executeSetStatus() {
		String status = getInputs().getString("status").toLowerCase();
		for (int i = 0; i < STATUSES.length; i++) {
			if (STATUSES[i].equals(status)) {
				getOutputs().putString("status", status.toUpperCase());
				return;
			}
		}
		sendError("Unknown status " + status + " for order " + getInputs().getString("orderno"));
	}
}
