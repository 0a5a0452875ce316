public final class EClosure2 {

	public byte tier, group, mode = 0, kind;
	public int posX, posY;
	public int length;
	public boolean active;

	public EClosure2(CowGameCanvas ck, int posX, int posY, byte group, byte tier, byte mode, boolean active, int length) {
		this.group = group;
		this.posX = posX;
		this.posY = posY;
		this.tier = tier;
		this.mode = mode;
		this.active = active;
		this.length = length;
	}
}
