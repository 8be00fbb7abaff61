/*
 * Fixed-capacity byte buffers for building outgoing data. DataBuffer holds at least 1000 bytes
 * plus a fill count, and its append methods either copy the whole input or return false without
 * writing. Block adds a next link, and BlockChain keeps a singly linked head-to-tail list of
 * Blocks. It writes into the tail and opens a new Block when a record does not fit in the tail's
 * free space, so appendFields and appendBlock never split one record across blocks.
 */
package com.syrovia.data;

import com.syrovia.common.ByteUtils;

public class DataBuffer {
	public static final class Block extends DataBuffer {
		protected Block next = null;

		public Block() {
		}

		private Block(byte[] data, int size, Block other) {
			super(data, size);
			this.next = null;
		}

		public Block(byte[] data, int size) {
			this(data, size, null);
		}

		public final Block getNext() {
			return next;
		}
	}

	public static class BlockChain {
		private Block head = null;
		private Block tail = null;

		public final Block getHead() {
			return head;
		}

		public final int countBlocks() {
			int count = 0;
			for (Block cur = head; cur != null; cur = cur.getNext()) {
				++count;
			}
			return count;
		}

		public final int countBytes() {
			int count = 0;
			for (Block cur = head; cur != null; cur = cur.getNext()) {
				count += cur.getLength();
			}
			return count;
		}

		/**
		 * Looks only at the head block, not at later blocks.
		 */
		public final boolean isEmpty() {
			return head == null || head.size <= 0;
		}

		/**
		 * Writes prefix, fields and suffix as one record into the tail. The space check counts one
		 * byte each for prefix and suffix. A new Block gets a capacity of at least 1000 bytes, so
		 * small records share a block.
		 */
		public final boolean appendFields(byte[] prefix, byte[] fields, byte[] suffix) {
			int fieldsLen = 1 + (fields != null ? fields.length : 0) + 1;
			if (tail == null || fieldsLen > tail.getRemaining()) {
				Block block = new Block(null, fieldsLen);
				if (tail == null) {
					head = block;
					tail = block;
				} else {
					tail.next = block;
					tail = block;
				}
			}

			if (!tail.appendAll(prefix)) {
				return false;
			}

			if (fields != null && !tail.appendAll(fields)) {
				return false;
			}

			if (!tail.appendAll(suffix)) {
				return false;
			}

			return true;
		}

		/**
		 * Copies the first length bytes, clamped to block.length, into the tail, starting a new
		 * Block of capacity max(length, 1000) when they do not fit. A null or empty array gives
		 * false.
		 */
		public final boolean appendBlock(byte[] block, int length) {
			if (block == null || block.length <= 0) {
				return false;
			}

			if (length > block.length) {
				length = block.length;
			}

			if (tail == null || length > tail.getRemaining()) {
				Block newTail = new Block(null, length);
				if (tail == null) {
					head = newTail;
					tail = newTail;
				} else {
					tail.next = newTail;
					tail = newTail;
				}
			}

			return tail.appendBytes(block, length);
		}

		public final boolean appendData(byte[] data) {
			if (data == null) {
				return false;
			}

			return appendBlock(data, data.length);
		}

		public final boolean appendEntry(Packet entry) {
			if (entry == null) {
				return false;
			}

			final byte[] encoded = entry.encode();
			return appendBlock(encoded, encoded.length);
		}

		public final boolean appendPair(byte type, byte flag) {
			return appendEntry(new Packet(type, flag));
		}

		public final boolean appendChain(BlockChain other) {
			if (other == null) {
				return false;
			}

			// Copies the other chain's used bytes block by block through appendBlock, so several
			// small blocks there may land in one tail block here.
			for (Block block = other.head; block != null; block = block.next) {
				if (!appendBlock(block.buffer, block.getSize())) {
					return false;
				}
			}

			return true;
		}
	}

	public final byte[] buffer;
	protected int size = 0;

	public DataBuffer() {
		this(1000);
	}

	private DataBuffer(int size) {
		this.buffer = new byte[size];
	}

	/**
	 * Capacity is max(size, 1000), and up to size bytes of data are copied, clamped to
	 * data.length. For example, a 10-byte array with size 50 gives capacity 1000 and length 10;
	 * null data or size <= 0 leaves the buffer empty.
	 */
	public DataBuffer(byte[] data, int size) {
		this(size > 1000 ? size : 1000);
		if (data != null && size > 0) {
			if (size > data.length) {
				size = data.length;
			}
			ByteUtils.copy(this.buffer, 0, data, 0, size);
			this.size = size;
		}
	}

	public final boolean appendAll(byte[] data) {
		if (data == null) {
			return false;
		}

		return appendBytes(data, data.length);
	}

	public final boolean appendBytes(byte[] data, int count) {
		if (data == null) {
			return false;
		}

		// A negative count copies nothing but still returns true.
		int min = Math.min(data.length, count);
		if (min < 0) {
			min = 0;
		}

		if (this.size + min > this.buffer.length) {
			return false;
		}

		ByteUtils.copy(this.buffer, this.size, data, 0, min);
		this.size += min;

		return true;
	}

	private boolean appendPackage(Packet entry) {
		// The capacity check uses encodedLength(), so its value has to match the length of
		// encode().
		int encodedLength = entry.encodedLength();
		if (this.size + encodedLength > this.buffer.length) {
			return false;
		}

		ByteUtils.copyAll(this.buffer, this.size, entry.encode());
		this.size += encodedLength;

		return true;
	}

	public final boolean appendByte(byte type) {
		return appendPackage(new Packet(type));
	}

	public final boolean appendFrame(byte type, byte[] data) {
		return appendPackage(new Packet(type, data));
	}

	public final boolean appendPair(byte type, byte flag) {
		return appendPackage(new Packet(type, flag));
	}

	public final boolean appendTriple(byte type, byte flag, byte extra) {
		return appendPackage(new Packet(type, flag, extra));
	}

	public final boolean appendShort(byte type, short value) {
		return appendPackage(new Packet(type, value));
	}

	public final boolean appendShortFlag(byte type, short value, boolean flag) {
		return appendPackage(new Packet(type, value, flag));
	}

	public final int getLength() {
		return this.size;
	}

	public final int getRemaining() {
		return this.buffer.length - this.size;
	}

	@Override
	public String toString() {
		return ByteUtils.format(this.buffer, 0, this.size, ByteUtils.Format.TEXT);
	}

	public final int getSize() {
		return this.size;
	}
}
