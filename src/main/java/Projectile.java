public final class Projectile {

	public byte width, direction, height = 0, frame;
	public int x, y;
	public int gunType;
	public boolean hostile;

	public Projectile(int posX, int posY, byte direction, byte width, byte height, boolean hostile, int gunType) {
		this.direction = direction;
		this.x = posX;
		this.y = posY;
		this.width = width;
		this.height = height;
		this.hostile = hostile;
		this.gunType = gunType;
	}
}
