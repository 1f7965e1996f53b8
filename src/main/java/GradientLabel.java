/*
 * After the label's normal painting, overlays a band across the middle half of its width, fading
 * from transparent at the quarter marks to a half-transparent inverse of the background at the
 * centre.
 */
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JLabel;

public class GradientLabel extends JLabel
{
    @Override
    public void paintComponent(Graphics g)
    { 
	super.paintComponent(g);

	Graphics2D g2d = (Graphics2D) g; 
	Paint p = g2d.getPaint(); 

	int w = getWidth();
	int h = getHeight();
	int d = w / 4;

	Color background = getBackground();
	// Background (200,200,200) gives (55,55,55): the low 24 bits invert each channel, and
	// Color(int) drops the alpha byte.
	Color foreground = new Color(0xFFFFFF - background.getRGB());
	foreground = new Color(
		foreground.getRed(),
		foreground.getGreen(),
		foreground.getBlue(),
		125
		);

	background = new Color(255, 255, 255, 0);

	GradientPaint gp;

	gp = new GradientPaint(
		1*d, 0, background,
		2*d, 0, foreground
		); 

	g2d.setPaint(gp);
	g2d.fillRect(1*d, 0, d, h); 

	gp = new GradientPaint(
		2*d, 0, foreground,
		3*d, 0, background
		); 

	g2d.setPaint(gp);
	g2d.fillRect(2*d, 0, d, h); 

	g2d.setPaint(p); 
    } 
}
