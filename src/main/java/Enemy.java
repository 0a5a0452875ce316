/**
 * Holds one enemy's position, size, animation and combat state; a new enemy starts alive with 3
 * health and status -1.
 */
public final class Enemy {

	public int x, y;
	public byte frame, direction, width, height;
	public byte health;
	public byte cooldown;
	public byte aimCounter, status;
	public boolean dead;
	public byte stunTimer;
	
	public Enemy(int posX, int posY, byte width, byte height) {
		this.status = -1;
		this.dead = false;
		this.x = posX;
		this.y = posY;
		this.width = width;
		this.height = height;
		this.health = 3;
	}
}
