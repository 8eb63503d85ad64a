package com.pelvorio.host;

import org.json.JSONArray;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/**
 * The cloud server stand-in's part for the devices: the price-label images whose addresses the
 * price-label call (87) gives, one PNG a product with its name and price.
 */
class DeviceRpcs {
	static void register(final CloudServer server) {
		server.page("/price_label.aspx", r -> {
			int id = Integer.parseInt(r.getRequestUrl().queryParameter("product_id"));
			JSONArray p = null;
			synchronized (server.state) {
				for (State.Shop s : server.state.shops.values())
					if (p == null)
						p = MenuRpcs.findProduct(s, id);
			}
			if (p == null)
				return new MockResponse().setResponseCode(404);
			BufferedImage img = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 400, 200);
			g.setColor(Color.BLACK);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
			g.drawString(p.optString(1), 20, 60);
			g.drawString("¥" + p.optString(3), 20, 150);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray()));
		});
	}
}
